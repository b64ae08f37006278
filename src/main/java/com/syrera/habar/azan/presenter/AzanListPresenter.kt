/*
 * Loads the azan sounds that one prayer's NamazSettings can use. It puts three fixed options (no
 * notification, mute, default signal) ahead of the fetched sounds, which are sorted by name, and
 * checks the entry whose name equals the saved title. The list lives in dataset, and its isChecked
 * and isPlaying flags are changed in place; after each change, showData pushes copies to the view.
 * Choosing an entry writes its title, state and file path into the shared settings, saves them and
 * restarts all prayer notifications. Previewing plays a looping sound, which onDestroy stops.
 */
package com.syrera.habar.azan.presenter

import android.media.RingtoneManager
import android.os.Environment
import com.arellomobile.mvp.InjectViewState
import com.github.piasy.rxandroidaudio.PlayConfig
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.azan.ui_model.AzanUiModel
import com.syrera.habar.azan.view.AzanListView
import com.syrera.habar.base.mvp.presenter.BaseListPresenter
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.extensions.splitErrorSubscribe
import com.syrera.habar.rest.models.Azan
import com.syrera.habar.rest.services.AzanService
import com.syrera.habar.utils.DownloadDataManager
import com.syrera.habar.utils.namaz.NamazNotificationBeforeState
import com.syrera.habar.utils.namaz.NamazNotificationHelper
import com.syrera.habar.utils.namaz.NamazSettings
import com.syrera.habar.utils.namaz.NamazState
import com.syrera.habar.utils.player.AzanPlayerHelper
import io.reactivex.disposables.Disposable
import rx.Single

@InjectViewState
class AzanListPresenter(val namaz: NamazSettings) : BaseListPresenter<AzanUiModel, AzanListView>() {

	private val dataset = mutableListOf<AzanUiModel>()
	private var playerDisposable: Disposable? = null

	init {
		viewState.fillNotificationSettings(namaz.notificationBeforeState.text)
		viewState.setLoadingVisible(true)
		val single: Single<List<AzanUiModel>> = Single
				.fromCallable<List<Azan>> {
					// For the Shuruk entry no request is made, so the screen offers only the three
					// fixed options.
					return@fromCallable if (namaz.namaz.titleResId == R.string.ShurukTitle) {
						listOf()
					} else {
						AzanService.getAzanList().execute().body()!!
					}
				}
				.map { it.map { AzanUiModel(it.name.removeSuffix(".mp3"), it.href, it.hrefShort) } }
				.map {
					// Fixed entries carry only a label and a NamazState, with no href. Fetched
					// names lost their ".mp3" suffix in the step above, so "Adhan.mp3" is listed
					// as "Adhan".
					val shortNotLabel = HabarApp.getInstance().getString(R.string.ShortNotLabel)
					val azanMuteLabel = HabarApp.getInstance().getString(R.string.AzanMute)
					val azanSignalLabel = HabarApp.getInstance().getString(R.string.AzanSignalLabel)
					val result = mutableListOf(
							AzanUiModel(shortNotLabel, namazIcon = NamazState.NO),
							AzanUiModel(azanMuteLabel, namazIcon = NamazState.MUTE),
							AzanUiModel(azanSignalLabel, namazIcon = NamazState.DEFAULT)
					)
					val sorted = it.sortedBy { it.name }
					result.addAll(sorted)
					result
				}

		single
				.applySchedulers()
				.splitErrorSubscribe(
						{
							dataset.clear()
							dataset.addAll(it)
							// Only the first entry whose name equals the saved title is checked;
							// if none matches, nothing is checked.
							dataset.firstOrNull { it.name == namaz.title }?.isChecked = true
							viewState.setLoadingVisible(false)
							showData()
						},
						onAnyError = {
							viewState.showData(listOf())
							viewState.setLoadingVisible(false)
						}
				)
	}

	fun onAzanPressed(azan: AzanUiModel) {
		// The old check is cleared before the pressed entry is checked, so the check moves rather
		// than adding a second one.
		dataset
				.firstOrNull { it.isChecked }
				?.isChecked = false
		dataset
				.firstOrNull { it.name == azan.name }
				?.isChecked = true
		showData()
		namaz.title = azan.name
		namaz.namazState = azan.namazIcon
		// Fixed entries have no href, so saveAzanToFiles returns null for them; otherwise the
		// sound is downloaded under the notifications directory and that result is stored.
		namaz.path = saveAzanToFiles(azan)

		NamazNotificationHelper.saveNamazSettings(namaz)
		NamazNotificationHelper.restartAllNamazes()
	}

	fun onAudioPressed(azan: AzanUiModel) {
		// The pressed item is a copy the view received, so it is found by structural equality with
		// the dataset entry; when nothing matches, it is null and playback still starts.
		dataset.firstOrNull { azan == it }
				.let {
					if (it == null || !it.isPlaying) {
						dataset.firstOrNull { it.isPlaying }?.isPlaying = false
						it?.isPlaying = true
						azan.showHref
								?.let {
									playAudio(it)
								}
								?: run {
									// With no showHref, only the default-signal label plays a
									// sound, the system notification tone; the no-notification and
									// mute entries play nothing although they are flagged as
									// playing.
									if (azan.name == HabarApp.getInstance().getString(R.string.AzanSignalLabel)) {
										playDefaultNotification()
									}
								}
					} else {
						it.isPlaying = false
						AzanPlayerHelper.stopPlay()
					}
				}
		showData()
	}

	private fun playAudio(url: String) {
		// The current sound is stopped first so only one preview plays; playerDisposable keeps the
		// latest one for onDestroy.
		AzanPlayerHelper.stopPlay()
		val config = PlayConfig.url(url)
				.looping(true)
				.leftVolume(1f)
				.rightVolume(1f)
				.build()
		playerDisposable = AzanPlayerHelper.play(config, "")
	}

	private fun playDefaultNotification() {
		AzanPlayerHelper.stopPlay()
		val config = PlayConfig.uri(HabarApp.getInstance(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.looping(true)
				.leftVolume(1f)
				.rightVolume(1f)
				.build()
		playerDisposable = AzanPlayerHelper.play(config, "")
	}

	private fun showData() {
		// Copies go to the view, so it never holds the objects whose flags this presenter mutates.
		viewState.showData(dataset.map { it.copy() })
	}

	override fun onDestroy() {
		// Playback is stopped only if something was started during this presenter's lifetime.
		if (playerDisposable != null) {
			AzanPlayerHelper.stopPlay()
			playerDisposable?.dispose()
		}
		super.onDestroy()
	}

	fun onSettingsSelected(index: Int) {
		// index is a position in the list shown by onSettingsPressed, which lists every value in
		// order; an index outside that range throws.
		val notificationSettings = NamazNotificationBeforeState.values()[index]
		namaz.notificationBeforeState = notificationSettings
		NamazNotificationHelper.saveNamazSettings(namaz)
		viewState.fillNotificationSettings(notificationSettings.text)
		NamazNotificationHelper.restartAllNamazes()
	}

	fun onSettingsPressed() {
		viewState.showNotificationSettings(NamazNotificationBeforeState.values().map { it.text }, namaz.notificationBeforeState.text)
	}

	private fun saveAzanToFiles(azan: AzanUiModel): String? {
		azan.href?.let {
			return DownloadDataManager.downloadFile(it,
					azan.name,
					Environment.DIRECTORY_NOTIFICATIONS,
					true)
		}
		return null
	}

	companion object {
		val TAG = "#HABAR " + AzanListPresenter::class.java.simpleName
	}
}
