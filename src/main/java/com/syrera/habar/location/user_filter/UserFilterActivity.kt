/*
 * A screen that shows the user filter list through the Groupie list base class and sets its action
 * bar title with an up arrow. Any exception dispatched to it is shown as a short toast. When the
 * view is asked to show a color picker for a row, it opens a dialog whose saved state is kept per
 * user id. Confirming passes the chosen color and that row to the Moxy-injected presenter.
 */
package com.syrera.habar.location.user_filter

import android.view.MenuItem

import com.arellomobile.mvp.presenter.InjectPresenter
import com.syrera.habar.R
import com.syrera.habar.base.mvp.BaseGroupieListActivity
import com.syrera.habar.utils.Toaster
import com.skydoves.colorpickerpreference.ColorEnvelope
import com.skydoves.colorpickerpreference.ColorListener
import com.skydoves.colorpickerpreference.ColorPickerDialog
import com.xwray.groupie.Group

class UserFilterActivity : BaseGroupieListActivity<Group>(), UserFilterView {

    /**
     * Exceptions dispatched to this screen show their message as a toast.
     */
    override fun dispatchException(throwable: Throwable?) {
        // A null throwable is ignored, and when the message is null the localized message is shown
        // instead.
        throwable?.let { Toaster.shortToast(it.message ?: it.localizedMessage) }
    }

    /**
     * Moxy fills this through the generated binder, so it must not be read before injection has
     * run.
     */
    @InjectPresenter
    lateinit var presenter: UserFilterPresenter

    override fun initViews() {
        super.initViews()
        supportActionBar?.apply {
            title = getString(R.string.ActivityUserLocationTitle)
            elevation = 0f
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in initViews arrives as this id. Finishing the activity and
            // returning true consumes the event.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun showColorPicker(userFilterItem: UserFilterItem) {
        val builder = ColorPickerDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
        builder.setTitle(R.string.UserFilterSelectColorTitle)
        // Each user keeps its own saved picker state
        builder.setPreferenceName("UserFilterItem_" + userFilterItem.viewModel.user.id)
        builder.setPositiveButton(getString(R.string.DialogOk),
                object : ColorListener {
                    override fun onColorSelected(envelope: ColorEnvelope) {
                        presenter.onColorSelected(envelope.color, userFilterItem)
                        // The picker state is saved only after the presenter has the color, under
                        // the per-user preference name, so the next dialog for the same user
                        // reopens at that color.
                        builder.colorPickerView.saveData()
                    }
                })
        builder.setNegativeButton(getString(R.string.CancelTitle),
                { dialogInterface, _ -> dialogInterface.dismiss() })
        builder.show()
    }
}
