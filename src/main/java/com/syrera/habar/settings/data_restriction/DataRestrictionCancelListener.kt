/*
 * When the data-restriction dialog is cancelled, asks its fragment to set its values back onto the
 * controls.
 */
package com.syrera.habar.settings.data_restriction

import android.content.DialogInterface

class DataRestrictionCancelListener(private val dialog: SettingsDataRestrictionFragment.DataRestrictionDialog) : DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface) {
        dialog.fragment.setValuesToControls()
    }
}
