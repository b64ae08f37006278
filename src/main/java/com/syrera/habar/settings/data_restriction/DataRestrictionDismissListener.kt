/*
 * When the data-restriction dialog is dismissed, asks its fragment to set its values onto the
 * controls again.
 */
package com.syrera.habar.settings.data_restriction

import android.content.DialogInterface

class DataRestrictionDismissListener(private val dialog: SettingsDataRestrictionFragment.DataRestrictionDialog) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        dialog.fragment.setValuesToControls()
    }
}
