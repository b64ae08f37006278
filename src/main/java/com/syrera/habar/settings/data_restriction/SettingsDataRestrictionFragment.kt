package com.syrera.habar.settings.data_restriction

import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.BaseFragment
import com.syrera.habar.R
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.settings.SettingsRadioButton
import com.syrera.habar.settings.SettingsRadioGroup
import com.syrera.habar.utils.SharedPrefsHelper

/**
 * Automatic download of photos, audio, videos and documents in chats (never, on Wi-Fi, on Wi-Fi
 * and mobile data) and the largest file downloaded that way. Each choice is stored under its
 * DataRestrictionKey, where the chat attachment delegates read it.
 */
class SettingsDataRestrictionFragment : BaseFragment<SettingsDataRestrictionFragment>() {

    val sharedPrefsHelper: SharedPrefsHelper = SharedPrefsHelper.getInstance()

    companion object {
        fun newInstance() = SettingsDataRestrictionFragment()

        /**
         * Attachment sizes are in KB; 50 MB is what the chat assumes while nothing is stored.
         */
        private val MAX_FILE_SIZES = listOf(1000, 5000, 10000, 50000, 100000)
        private const val DEFAULT_MAX_FILE_SIZE = 50000

        private val ROWS = listOf(
                Row(DataRestrictionKey.PHOTO, R.id.settingsDataRestrictionPhoto, R.id.settingsDataRestrictionPhotoValue, R.string.DataRestrictionPhoto),
                Row(DataRestrictionKey.AUDIO, R.id.settingsDataRestrictionAudio, R.id.settingsDataRestrictionAudioValue, R.string.DataRestrictionAudio),
                Row(DataRestrictionKey.VIDEO, R.id.settingsDataRestrictionVideo, R.id.settingsDataRestrictionVideoValue, R.string.DataRestrictionVideo),
                Row(DataRestrictionKey.DOCUMENT, R.id.settingsDataRestrictionDocument, R.id.settingsDataRestrictionDocumentValue, R.string.DataRestrictionDocument))

        /**
         * Buttons and labels in DataRestrictionType order.
         */
        private val BUTTON_IDS = listOf(R.id.settingsDataRestrictionNever, R.id.settingsDataRestrictionWiFi, R.id.settingsDataRestrictionWiFiAndMobile)
        private val TYPE_TITLES = listOf(R.string.NeverText, R.string.DataRestrictionWiFi, R.string.DataRestrictionWiFiAndMobile)
    }

    /**
     * One row of the screen: the row view, its value text and the title its dialog shows.
     */
    private class Row(val key: DataRestrictionKey, val rowId: Int, val valueId: Int, val title: Int)

    override fun getLayout() = R.layout.fragment_settings_data_restriction

    override fun initViews() {
        ROWS.forEach { row ->
            requireView().findViewById<View>(row.rowId).setOnClickListener { DataRestrictionDialog(this, row.key, row.title).show() }
        }
        requireView().findViewById<View>(R.id.settingsDataRestrictionMaxSize).setOnClickListener { showMaxFileSizeDialog() }
        setValuesToControls()
    }

    /**
     * Same defaults as the chat delegates: photos load on any network, the rest on Wi-Fi only.
     */
    fun typeOf(key: DataRestrictionKey): DataRestrictionType = DataRestrictionType.from(sharedPrefsHelper[key.text,
            if (key == DataRestrictionKey.PHOTO) DataRestrictionType.WIFI_AND_MOBILE.type else DataRestrictionType.WI_FI.type])

    private fun maxFileSize(): Int = sharedPrefsHelper[DataRestrictionKey.MAX_FILE_SIZE.text, DEFAULT_MAX_FILE_SIZE]

    private fun sizeTitle(size: Int) = getString(R.string.DataRestrictionSizeMB, size / 1000)

    /**
     * Shows the stored values; the dialog calls it again once it closes.
     */
    fun setValuesToControls() {
        val view = view ?: return
        ROWS.forEach { row ->
            view.findViewById<TextView>(row.valueId).setText(TYPE_TITLES[typeOf(row.key).ordinal])
        }
        view.findViewById<TextView>(R.id.settingsDataRestrictionMaxSizeValue).text = sizeTitle(maxFileSize())
    }

    private fun showMaxFileSizeDialog() {
        val context = context ?: return
        MaterialDialog.Builder(context)
                .title(R.string.DataRestrictionMaxFileSize)
                .items(MAX_FILE_SIZES.map { sizeTitle(it) })
                .itemsCallbackSingleChoice(MAX_FILE_SIZES.indexOf(maxFileSize())) { _, _, which, _ ->
                    sharedPrefsHelper.save(DataRestrictionKey.MAX_FILE_SIZE.text, MAX_FILE_SIZES[which])
                    AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.SETTINGS_MAX_FILE_SIZE.eventName)
                    setValuesToControls()
                    true
                }
                .show()
    }

    /**
     * Never / Wi-Fi / Wi-Fi and mobile for one key. A choice is saved at once and the dialog
     * closes shortly after; closing it in any way refreshes the fragment's values.
     */
    class DataRestrictionDialog(val fragment: SettingsDataRestrictionFragment, key: DataRestrictionKey, title: Int)
        : Dialog(fragment.requireContext()) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_data_restriction)
            findViewById<TextView>(R.id.dialogDataRestrictionTitle).setText(title)
            // Checked before the listener is set, so showing the stored choice saves nothing.
            findViewById<SettingsRadioButton>(BUTTON_IDS[fragment.typeOf(key).ordinal]).buttonIsChecked = true
            findViewById<SettingsRadioGroup>(R.id.settingsDataRestrictionRadioGroup)
                    .setOnCheckedChangeListener(DataRestrictionCheckedChangeListener(this, key))
            setOnCancelListener(DataRestrictionCancelListener(this))
            setOnDismissListener(DataRestrictionDismissListener(this))
        }
    }
}
