/*
 * Opens the requery-backed SQLite database for the Models.DEFAULT entity model at schema version
 * 7. It logs the old and new version on upgrade and turns on column-name quoting in the requery
 * configuration.
 */
package com.syrera.habar

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.syrera.habar.database.Models
import io.requery.android.sqlite.DatabaseSource
import io.requery.sql.ConfigurationBuilder

class DatabaseSourceHelper(context: Context)

    : DatabaseSource(context, Models.DEFAULT, DATABASE_VERSION) {

    companion object {
        /**
         * Raising this makes existing databases go through onUpgrade with the stored and new
         * numbers.
         */
        private const val DATABASE_VERSION = 7
        val TAG = "#HABAR " + DatabaseSourceHelper::class.java.simpleName
    }
    
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        Log.d(TAG, "on upgrade " + oldVersion + " - " + newVersion)
        super.onUpgrade(db, oldVersion, newVersion)
    }
    
    override fun onConfigure(builder: ConfigurationBuilder) {
        super.onConfigure(builder)
        builder.setQuoteColumnNames(true)
    }
}
