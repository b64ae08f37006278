package com.syrera.habar.chat

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.syrera.habar.R

/**
 * Compound view whose children come from view_download_attach_button.
 */
class DownloadAttachButtonView: LinearLayout {

    /**
     * Instantiates a new Download attach button view.
     *
     * @param context the context
     */
    constructor(context: Context) : super(context)  {
        initViews(context)
    }

    /**
     * Instantiates a new Download attach button view.
     *
     * @param context the context
     * @param attr the attr
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        initViews(context)
    }

    constructor(context: Context, attr: AttributeSet, defStyle: Int): super(context, attr, defStyle) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as root attaches the inflated children directly into this LinearLayout.
        inflater.inflate(R.layout.view_download_attach_button, this)
    }

    fun setSize(size: String) {
        // Appends the MB unit, so the caller passes only the number; this relies on sizeLabel
        // existing in the inflated layout.
        findViewById<TextView>(R.id.sizeLabel).text = "$size MB"
    }
}
