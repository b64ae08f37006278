/*
 * A vertical list that makes its SettingsRadioButton children act as one radio group, tracking the
 * checked child by view id. A hierarchy listener gives each added child an id if it has none and
 * attaches a shared CheckedStateTracker, and detaches it on removal. When a child reports a
 * change, the tracker unchecks the previously tracked child with mProtectFromCheckedChange set so
 * that callback is ignored, then records the new id and notifies the group's listener. Clicks on
 * checked children are passed on as onClicked with the child's id.
 */
package com.syrera.habar.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class SettingsRadioGroup : LinearLayout {

    /**
     * Default empty bodies let a listener implement only the callback it needs.
     */
    interface OnCheckedChangeListener {
        fun onCheckedChanged(group: SettingsRadioGroup, checkedId: Int) {}
        fun onClicked(clickedId: Int) {}
    }

    /**
     * Stays NO_ID until a child is checked; afterwards holds the id of the child last recorded.
     */
    private var checkedId = NO_ID

    private var onCheckedChangeListener: OnCheckedChangeListener? = null

    private var childOnCheckedChangeListener: SettingsRadioButton.OnCheckedListener? = null

    /**
     * Set while the group itself unchecks the old child, so the resulting onChecked is not treated
     * as a new selection.
     */
    private var mProtectFromCheckedChange = false

    private lateinit var passThroughListener: PassThroughHierarchyChangeListener

    constructor(context: Context)
            : super(context) {
        orientation = VERTICAL
        init()
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(context, attrs, defStyle) {
        init()
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        onCheckedChangeListener = listener
    }

    /**
     * A child added already checked replaces the current selection, for example with child 5
     * checked, adding checked child 7 unchecks 5 silently, then records and reports 7.
     */
    override fun addView(child: View?, params: ViewGroup.LayoutParams?) {
        if (child is SettingsRadioButton) {
            val radioButton = child as SettingsRadioButton
            if (radioButton.buttonIsChecked) {
                mProtectFromCheckedChange = true
                if (checkedId != NO_ID) {
                    setCheckedViewById(checkedId, false)
                }
                mProtectFromCheckedChange = false
                setCheckedId(radioButton.id)
            }
        }
        super.addView(child, params)
    }

    private fun init() {
        childOnCheckedChangeListener = CheckedStateTracker()
        passThroughListener = PassThroughHierarchyChangeListener()
        super.setOnHierarchyChangeListener(passThroughListener)
    }

    private fun setCheckedId(id: Int) {
        checkedId = id
        onCheckedChangeListener?.onCheckedChanged(this, checkedId)
    }

    private fun setCheckedViewById(id: Int, checked: Boolean) {
        // findViewById searches this group's subtree, so the id must belong to a descendant.
        val checkedView = findViewById<View>(id)!!
        if (checkedView is SettingsRadioButton) {
            (checkedView as SettingsRadioButton).buttonIsChecked = checked
        }
    }

    private inner class CheckedStateTracker : SettingsRadioButton.OnCheckedListener {

        /**
         * Trace: A (id 1) checked, B (id 2) tapped; B reports, the flag is set, A is unchecked and
         * its own onChecked returns early here, then 2 is recorded and reported.
         */
        override fun onChecked(view: SettingsRadioButton, isChecked: Boolean) {
            if (mProtectFromCheckedChange) {
                return
            }

            mProtectFromCheckedChange = true
            if (checkedId != NO_ID) {
                setCheckedViewById(checkedId, false)
            }
            mProtectFromCheckedChange = false

            val id = view.id
            setCheckedId(id)
        }

        override fun onClicked(view: SettingsRadioButton) {
            onCheckedChangeListener?.onClicked(view.id)
        }

    }

    private inner class PassThroughHierarchyChangeListener : ViewGroup.OnHierarchyChangeListener {

        override fun onChildViewAdded(parent: View?, child: View?) {
            if (child is SettingsRadioButton) {
                val id = child.getId()
                if (id == NO_ID) {
                    // A generated id lets setCheckedViewById find the child later.
                    child.id = generateViewId()
                }
                child.setOnCheckListener(childOnCheckedChangeListener)
            }
        }

        override fun onChildViewRemoved(parent: View?, child: View?) {
            if (child is SettingsRadioButton) {
                // Detaching keeps a removed child from changing the group's selection.
                child.setOnCheckListener(null)
            }
        }

    }

}
