/*
 * Shows the chosen Koran variants (Arabic text, translation, audio) and opens a sub-screen for
 * each. The presenter is created in the constructor. It answers through defaultsLoaded, which
 * fills the subtitles and reveals the layout, or through defaultsNotLoaded, which leads to
 * needLoad and a dialog offering to download the defaults. EventBus handlers, registered between
 * onStart and onStop, restart loading when the connection returns before the defaults load, and
 * update subtitles when a variant changes. If the host activity was launched with
 * KEY_OPEN_ON_KORAN set, the fragment finishes it with RESULT_OK after loading or RESULT_CANCELED
 * when the user declines.
 */
package com.syrera.habar.settings.koran.view

import android.app.Activity
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterFragment
import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.events.ConnectStateChanged
import com.syrera.habar.rest.models.KoranVariant
import com.syrera.habar.settings.SettingsActivity
import com.syrera.habar.settings.koran.KoranVariantChangedEvent
import com.syrera.habar.settings.koran.presenter.ISettingsKoranPresenter
import com.syrera.habar.settings.koran.presenter.SettingsKoranPresenter
import instruments.extensions.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.onClick

class SettingsKoranFragment : PresenterFragment<ISettingsKoranPresenter>(), ISettingsKoranView {
    /**
     * Built lazily on first use and shared by the download prompt and the no-connection message.
     * If there is no activity at first access, lazy caches null and every later call on the dialog
     * is skipped.
     */
    private val mDefaultsLoadedDialog: MaterialDialog? by lazy {
        activity?.let {
            MaterialDialog.Builder(it)
                    .positiveText(R.string.Load)
                    .negativeText(R.string.Cancel2)
                    .cancelable(false)
                    .onPositive { dialog, _ ->
                        dialog.dismiss()
                        Log.d(TAG, "dismiss positive")
                        showProgress()
                        // After noInternetConnection this same button reads TryAgain, so a retry
                        // also shows progress and calls loadAllDefaults.
                        presenter.loadAllDefaults()
                    }
                    .onNegative { dialog, _ ->
                        dialog.dismiss()
                        Log.d(TAG, "dismiss negative")
                        (it as AppCompatActivity).supportActionBar?.setTitle(R.string.SettingsTitle)
                        // Declining pops this screen off the back stack. When the launch extras
                        // carry KEY_OPEN_ON_KORAN as true, the whole activity also closes with
                        // RESULT_CANCELED. getBoolean gives false when the key is absent, so in
                        // that case only the pop happens.
                        it.supportFragmentManager.popBackStack()
                        if ((it as AppCompatActivity).intent != null) {
                            val intent = it.intent
                            val extra = intent.extras
                            if (extra != null) {
                                val store = extra.getBoolean(SettingsActivity.KEY_OPEN_ON_KORAN)
                                if (store) {
                                    it.setResult(Activity.RESULT_CANCELED)
                                    it.finish()
                                }
                            }
                        }
                    }.build()
        }
    }

    private val arabicSubname by bindView<TextView>(R.id.settings_koran_subname_arabic)
    private val translateSubname by bindView<TextView>(R.id.settings_koran_subname_translate)
    private val audioSubname by bindView<TextView>(R.id.settings_koran_subname_audio)
    private val koranLayout by bindView<LinearLayout>(R.id.settings_koran)
    /**
     * Set true only in defaultsLoaded; it stops onConnectionStateChanged from restarting the load
     * once defaults are shown.
     */
    private var isInited: Boolean = false

    init {
        // Assigned in the constructor so the presenter exists before any lifecycle callback runs.
        presenter = SettingsKoranPresenter(this)
    }

    override fun initViews() {
        // Each row adds its sub-fragment on top of main_container instead of replacing it, and
        // records the transaction on the back stack so Back returns here. view!! requires
        // initViews to run after the view exists.
        view!!.findViewById<ConstraintLayout>(R.id.settings_koran_container_arabic).onClick {
            activity?.supportFragmentManager?.beginTransaction()?.add(R.id.main_container, SettingsKoranArabicFragment.newInstance())
                    ?.addToBackStack(null)?.commit()
        }
        view!!.findViewById<ConstraintLayout>(R.id.settings_koran_container_translate).onClick {
            activity?.supportFragmentManager?.beginTransaction()?.add(R.id.main_container, SettingsKoranTranslationFragment.newInstance())
                    ?.addToBackStack(null)?.commit()
        }
        view!!.findViewById<ConstraintLayout>(R.id.settings_koran_container_audio).onClick {
            activity?.supportFragmentManager?.beginTransaction()?.add(R.id.main_container, SettingsKoranAudioFragment.newInstance())
                    ?.addToBackStack(null)?.commit()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration follows onStart/onStop, so this fragment gets events only while started;
        // non-sticky events posted while it is stopped do not reach it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun noInternetConnection() {
        Log.d(TAG, "no internet connection")
        // Reuses the download dialog, swapping its text and relabelling the positive button;
        // needLoad restores the Load label.
        mDefaultsLoadedDialog?.setContent(R.string.NetNotReachableError)
        mDefaultsLoadedDialog?.getActionButton(DialogAction.POSITIVE)?.setText(R.string.TryAgain)
        mDefaultsLoadedDialog?.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectionStateChanged(connectStateChanged: ConnectStateChanged) {
        // A reconnect before defaults are loaded restarts the load and closes the dialog. After
        // isInited is set, connection changes are ignored.
        if (!isInited && connectStateChanged.isConnected) {
            presenter.initLoading()
            mDefaultsLoadedDialog?.dismiss()
        }
    }

    /**
     * With the default thread mode the handler runs on the posting thread. It writes TextViews, so
     * the event must be posted from the main thread.
     */
    @Subscribe
    fun onKoranVariantChanged(event: KoranVariantChangedEvent) {
        val checkedVariant = event.checkedVariant
        // Sound variants are not handled here, so the audio subtitle changes only in
        // defaultsLoaded.
        if (checkedVariant.type == KoranVariantRepository.Companion.Types.ARABIC.type) {
            arabicSubname.text = checkedVariant.subname
        }
        if (checkedVariant.type == KoranVariantRepository.Companion.Types.TRANSLATION.type) {
            translateSubname.text = "${checkedVariant.name} (${checkedVariant.subname})"
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_settings_koran
    }

    override fun defaultsLoaded(checkedDefaults: List<KoranVariant>) {
        isInited = true
        // Audio is optional via firstOrNull and uses "subname (name)". Arabic and translation use
        // first, which throws NoSuchElementException if the list lacks that type. Translation
        // shows "name (subname)": name "A" and subname "B" give "A (B)".
        val variant = checkedDefaults.firstOrNull { it.type == KoranVariantRepository.Companion.Types.SOUND.type }
        variant?.let {
            audioSubname.text = "${it.subname} (${it.name})"
        }
        arabicSubname.text = checkedDefaults.first { it.type == KoranVariantRepository.Companion.Types.ARABIC.type }.subname
        translateSubname.text = checkedDefaults.first { it.type == KoranVariantRepository.Companion.Types.TRANSLATION.type }.run { "${this.name} (${this.subname})" }
        koranLayout.visibility = View.VISIBLE
        hideProgress()
        // When opened directly on the Koran settings, report success and close
        activity?.run {
            // Same launch-flag check as the dialog's negative button, but it reports RESULT_OK.
            if (intent != null) {
                val newInt = intent
                val extras = newInt.extras
                if (extras != null) {
                    val store = extras.getBoolean(SettingsActivity.KEY_OPEN_ON_KORAN)
                    if (store) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
        }
    }

    override fun defaultsNotLoaded() {
        hideProgress()
        // Asks the presenter how much must be downloaded; the answer arrives through needLoad.
        presenter.getNeedLoadSize()
    }

    override fun needLoad(size: Int) {
        Log.d(TAG, "need load size $size")
        // A size of zero or less counts as no connection: needLoad(0) shows the TryAgain message
        // instead of a download prompt.
        if (size <= 0) {
            noInternetConnection()
            return
        }
        // For size 350 the text reads the KoranNeedLoadDefaults string, then 350, then the
        // SizeKBText string. The isShowing check keeps show from running again when the dialog is
        // already open, for example when a retry replaces the no-connection text.
        mDefaultsLoadedDialog?.setContent("${getString(R.string.KoranNeedLoadDefaults)} $size ${getString(R.string.SizeKBText)}")
        mDefaultsLoadedDialog?.getActionButton(DialogAction.POSITIVE)?.setText(R.string.Load)
        if (mDefaultsLoadedDialog?.isShowing != true) {
            mDefaultsLoadedDialog?.show()
        }
    }

    companion object {
        val TAG = "#HABAR ${SettingsKoranFragment::class.java.simpleName}"
        fun newInstance(): SettingsKoranFragment {
            return SettingsKoranFragment()
        }
    }
}
