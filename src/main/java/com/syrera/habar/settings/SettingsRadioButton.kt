/*
 * A settings row that inflates a layout holding a radio button, a header and an optional
 * sub-header, filled from XML attributes. Constructors that receive attributes read them first and
 * then inflate, so initViews can copy the stored header and sub-header into the text views. Check
 * changes and clicks on the inner radio button are forwarded to a single OnCheckedListener set
 * through setOnCheckListener, which a group can use to coordinate several rows.
 */
package com.syrera.habar.settings

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.syrera.habar.R

class SettingsRadioButton : RelativeLayout {

    private var header = ""
    private var subHeader: String? = ""
    private var canBeClickedIfChecked = false

    private lateinit var radioButton: RadioButton
    private lateinit var textHeaderView: TextView
    private lateinit var textSubHeaderView: TextView
    private var checkedListener: OnCheckedListener? = null

    /**
     * onChecked follows every check-state change of the inner button; onClicked follows clicks
     * that find the button checked while canBeClickedIfChecked is set.
     */
    interface OnCheckedListener {
        fun onChecked(view: SettingsRadioButton, isChecked: Boolean)
        fun onClicked(view: SettingsRadioButton)
    }

    constructor(context: Context)
            : super(context) {
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        getValuesFromAttr(context, attrs)
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(context, attrs, defStyle) {
        getValuesFromAttr(context, attrs)
        initViews(context)
    }

    fun setHeader(header: String) {
        textHeaderView.text = header
    }

    /**
     * Showing a text also makes the sub-header visible again, undoing the GONE that initViews sets
     * for an empty value.
     */
    fun setSubHeader(subHeader: String) {
        textSubHeaderView.text = subHeader
        if (textSubHeaderView.visibility == View.GONE || textSubHeaderView.visibility == View.INVISIBLE) {
            textSubHeaderView.visibility = View.VISIBLE
        }
    }

    fun setOnCheckListener(listener: OnCheckedListener?) {
        checkedListener = listener
    }

    /**
     * Writing this goes through the radio button, so when the state actually changes its change
     * listener fires and onChecked reaches the listener just as with a tap.
     */
    var buttonIsChecked: Boolean
        get() = radioButton.isChecked
        set(value) {
            radioButton.isChecked = value
        }

    private fun getValuesFromAttr(context: Context, attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsRadioButton)
        header = typedArray.getString(R.styleable.SettingsRadioButton_header)!!
        subHeader = typedArray.getString(1)
        canBeClickedIfChecked = typedArray.getBoolean(3, false)
        typedArray.recycle()
    }

    private fun initViews(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as root attaches the inflated layout to this row, so the returned view is
        // this row and the lookups search its children.
        val view = inflater.inflate(R.layout.view_settings_radio_button, this)
        radioButton = view.findViewById(R.id.radio_button)
        textHeaderView = view.findViewById(R.id.name)
        textSubHeaderView = view.findViewById(R.id.value)

        textHeaderView.text = header
        // With the no-attribute constructor subHeader keeps its empty default, so the sub-header
        // view starts hidden.
        if (subHeader == null || subHeader == "") {
            textSubHeaderView.visibility = View.GONE
        }
        else {
            textSubHeaderView.text = subHeader
        }

        radioButton.setOnCheckedChangeListener { _, isChecked -> checkedListener?.onChecked(this, isChecked) }
        // CompoundButton toggles before calling the click listener, so a tap that has just checked
        // the button also passes this test.
        radioButton.setOnClickListener { if (radioButton.isChecked && canBeClickedIfChecked) checkedListener?.onClicked(this) }

    }
}
