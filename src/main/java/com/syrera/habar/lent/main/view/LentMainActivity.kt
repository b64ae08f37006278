/*
 * Hosts the feed's main fragment in a container with an up button, and adds a search menu item
 * that opens the search screen when tapped.
 */
package com.syrera.habar.lent.main.view

import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.MenuItem

import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import kotlinx.android.synthetic.main.activity_lent_main.*

class LentMainActivity : BaseActivity() {

    private lateinit var mSearchItem: MenuItem

    override fun initViews() {
        super.initViews()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Adding only when the container is empty keeps a recreated activity from stacking a
        // second fragment over the one the fragment manager restored.
        if (supportFragmentManager.findFragmentById(lent_main_container.id) == null) {
            supportFragmentManager.beginTransaction()
                    .add(lent_main_container.id, LentMainFragment(), null)
                    .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow acts like back, and the item is still passed to the superclass
            // afterwards.
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_lent_search, menu)

        mSearchItem = menu.findItem(R.id.menu_lent_search)

        mSearchItem.apply {
            // Returning true consumes the click, so the item is not handled further.
            setOnMenuItemClickListener {
                startActivity(Intent(this@LentMainActivity, LentSearchActivity::class.java))
                true
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun getResId() = R.layout.activity_lent_main

    companion object {
        val TAG = "#HABAR ${LentMainActivity::class.java.simpleName}"

        fun start(context: Context) {
            Intent(context, LentMainActivity::class.java).apply {
                context.startActivity(this)
            }
        }
    }
}
