/*
 * Shows the ayats of one sura in a list and keeps that list in step with a presenter and the audio
 * player. initViews reads the position from the intent, builds the adapter and layout manager, and
 * asks the presenter to load ayats and drawer data. The presenter answers through refreshAyats,
 * which fades the list out, swaps the data, scrolls and fades it back in. isInited and
 * needScrollToBottom choose the scroll target: the requested ayat on a fresh load, or the start or
 * end of a neighbouring sura. Audio callbacks scroll to the playing ayat or reopen this activity
 * on another sura.
 */
package com.syrera.habar.koran.mvp.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.koran.KoranPosition
import com.syrera.habar.koran.mvp.model.AyatViewModel
import com.syrera.habar.koran.mvp.model.HighlightViewModel
import com.syrera.habar.koran.mvp.presenter.AyatPresenter
import com.syrera.habar.koran.mvp.presenter.IAyatPresenter
import com.syrera.habar.settings.koran.presenter.SubSettingsAudioPresenter
import com.syrera.habar.utils.StringUtils
import com.syrera.habar.utils.ui.views.AyatLayoutManager
import com.syrera.habar.utils.ui.views.AyatRecyclerView
import com.syrera.habar.view.CircleAudioPlayButton
import com.pixplicity.easyprefs.library.Prefs
import instruments.extensions.bindView

class AyatActivity : KoranDrawerActivity<IAyatPresenter>(), IAyatView {

	/**
	 * False until refreshAyats has shown a sura for the current request; onNewIntent resets it so
	 * the next load scrolls to the requested ayat.
	 */
	private var isInited = false

	companion object {

		const val KEY_KORAN_POSITION = "KEY_KORAN_POSITION"

		val TAG = "#HABAR " + AyatActivity::class.java.simpleName

		/**
		 * With FLAG_ACTIVITY_SINGLE_TOP, a running instance on top of the stack receives the
		 * position in onNewIntent instead of a new activity being created.
		 */
		fun startActivity(context: Context, koranPosition: KoranPosition) {
			val intent = Intent(context, AyatActivity::class.java)
			intent.putExtra(KEY_KORAN_POSITION, koranPosition)
			intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
			context.startActivity(intent)
		}
	}

	override fun getResId(): Int = R.layout.activity_ayat

	override fun getAudioPlayer(): KoranPlayerView = mAudioPlayerView
	override fun getAudioBtn(): CircleAudioPlayButton = mAudioPlayerBtn
	override fun getObfuscator(): View = mAudioObfuscator

	init {
		// Set during construction, before any lifecycle callback, so initViews and the overrides
		// can call the presenter.
		presenter = AyatPresenter(this)
	}

	private var mAyatLayoutManager: AyatLayoutManager? = null
	private var mAyatRecyclerView: AyatRecyclerView? = null

	private val mAudioPlayerView: KoranPlayerView by bindView(R.id.ac_ayat_player)
	private val mAudioPlayerBtn: CircleAudioPlayButton by bindView(R.id.ac_ayat_player_btn)
	private val mAudioObfuscator: View by bindView(R.id.koran_audio_player_obfuscator)

	private var mAyatAdapter: AyatAdapter? = null

	/**
	 * Set by toPrevSura and read in setupRightPosition, so stepping back lands at the end of the
	 * previous sura and stepping forward lands at its start.
	 */
	private var needScrollToBottom: Boolean = false

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putParcelable(KEY_KORAN_POSITION, presenter?.koranPosition)
	}

	override fun initViews() {
		mSearchRecyclerView = findViewById(R.id.ac_ayat_search_rv)
		super.initViews()

		// Stores the intent's position on the presenter and reads it back, so the rest of the
		// method uses the presenter's value.
		val koranPosition = presenter.run {
			val koranPos = intent.getParcelableExtra<KoranPosition>(KEY_KORAN_POSITION)
			koranPosition = koranPos
			this.koranPosition
		}

		supportActionBar?.apply {
			title = StringUtils.withIndex(koranPosition.suraName, koranPosition.suraIndex)
		}

		initDrawer()

		AyatAdapter.apply {
			mAyatAdapter = AyatAdapter(koranPosition.suraIndex, presenter)
			mAyatLayoutManager = AyatLayoutManager(this@AyatActivity, mAyatAdapter!!, this@AyatActivity)
			mAyatRecyclerView = findViewById<AyatRecyclerView>(R.id.ac_ayat_rv).apply {
				adapter = mAyatAdapter
				layoutManager = mAyatLayoutManager
			}
		}

		presenter?.apply {
			loadAyats(koranPosition.suraIndex)
			loadDrawerData()
		}

		initAudio()
	}

	private fun initAudio() {
		mAudioPlayerView.listener = this
	}

	override fun onNewIntent(intent: Intent?) {
		super.onNewIntent(intent)
		// Reuses this instance: presenter and adapter get the new sura before loading, and
		// refreshHeader reads the adapter index set two lines earlier.
		intent?.getParcelableExtra<KoranPosition?>(AyatActivity.KEY_KORAN_POSITION)?.let { koranPosition ->
			presenter.koranPosition = koranPosition
			mAyatAdapter?.currentSuraIndex = koranPosition.suraIndex
			isInited = false
			presenter.loadAyats(koranPosition.suraIndex)
			refreshHeader(koranPosition.suraName)
		}
	}

	override fun onStart() {
		super.onStart()
		// Read on every onStart, so a change made in settings applies when the user returns.
		if (Prefs.getBoolean(SubSettingsAudioPresenter.Companion.SettingsKeys.LOCK_SCREEN.name, false)) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Detaches the listener and adapter so the player and list stop pointing at this activity.
		mAudioPlayerView.listener = null
		findViewById<AyatRecyclerView>(R.id.ac_ayat_rv).adapter = null
	}

	override fun onActionModeStarted(mode: ActionMode) {
		super.onActionModeStarted(mode)
		val menu = mode.menu
		mode.menuInflater.inflate(R.menu.menu_ayat_highlight, menu)
		// The recycler view's focused child is the ayat row, whose tag holds its position; the
		// row's own focused child is the TextView holding the selection.
		mode.menu.findItem(R.id.menu_ayat_highlight).setOnMenuItemClickListener {
			findViewById<AyatRecyclerView>(R.id.ac_ayat_rv).apply {
				val ayatPosition = focusedChild.tag!! as Int
				(focusedChild as ViewGroup).focusedChild
					.let {
						val textView = it as TextView
						presenter?.apply {
							val type = getKoranVariantByTextView(textView)
							val textToHighlight = textView.text
							// Selection offsets include a "N. " prefix. For "12. Text", indexOf
							// gives 2 and startNum is 4, so a selection of 6..10 is saved as 2..6.
							// A missing prefix gives -1 + 2 = 1, caught below.
							var startNum = textToHighlight.indexOf(". ") + 2
							// no ". " prefix in the text: offsets count from its start
							if (startNum < 2) {
								startNum = 0
							}
							// max(0, …) clamps a selection that begins inside the prefix to the
							// text start.
							saveHighlight(
								ayatPosition,
								type,
								Math.max(0, textView.selectionStart - startNum),
								Math.max(0, textView.selectionEnd - startNum)
							)
						}
					}
			}
			// Returning true marks the menu click as handled.
			true
		}
	}

	override fun refreshAyats(list: List<AyatViewModel>) {
		closeSearch()
		// The swap runs in the fade-out end action. setupRightPosition runs before isInited
		// becomes true, so a first load scrolls to the saved ayat.
		findViewById<AyatRecyclerView>(R.id.ac_ayat_rv).animate()
			.alpha(0f)
			.setDuration(200)
			.withEndAction {
				mAyatAdapter?.swap(list)
				setupRightPosition(list.size)
				isInited = true
				findViewById<AyatRecyclerView>(R.id.ac_ayat_rv).animate()
					.alpha(1f)
					.setDuration(200)
					.start()
			}.start()
	}

	override fun refreshHeader(suraName: String) {
		supportActionBar?.apply {
			title = StringUtils.withIndex(suraName, mAyatAdapter!!.currentSuraIndex)
		}
	}

	override fun toPrevSura() {
		needScrollToBottom = true
		// The adapter index changes before the presenter loads, so the header and isFirstSura
		// already refer to the new sura.
		mAyatAdapter!!.currentSuraIndex = mAyatAdapter!!.currentSuraIndex - 1
		presenter.toPrevSura()
	}

	override fun toNextSura() {
		needScrollToBottom = false
		mAyatAdapter!!.currentSuraIndex = mAyatAdapter!!.currentSuraIndex + 1
		presenter.toNextSura()
	}

	override fun highlightSaved(highlights: HighlightViewModel) {
		presenter.loadDrawerData()
		mAyatAdapter?.refreshHighlights(highlights)
	}

	override fun viewedUpdated(idAyat: Int, isViewed: Boolean) {
		mAyatAdapter?.refreshViewed(idAyat, isViewed)
	}

	override fun favoriteUpdated(idAyat: Int, isFavorite: Boolean) {
		mAyatAdapter?.refreshFavorite(idAyat, isFavorite)
	}

	override fun noteUpdated(ayat: AyatViewModel) {
		mAyatAdapter?.refreshNote(ayat.id, ayat.note)
	}

	override fun noteDeleted(idAyat: Int) {
		super.noteDeleted(idAyat)
		mAyatAdapter?.refreshNote(idAyat, null)
	}

	override fun highlightDeleted(idAyat: Int) {
		mAyatAdapter?.refreshHighlights(idAyat)
	}

	/**
	 * Three cases: a first load goes to the stored ayat (1-based, hence - 1); a step back goes to
	 * the end; a step forward goes to the top.
	 */
	private fun setupRightPosition(ayatsSize: Int) {
		if (!isInited) {
			scrollToAyat(presenter.koranPosition.ayatIndex - 1)
		} else {
			if (needScrollToBottom) {
				// Jumps to three rows before the end, then snaps the last row to the bottom.
				// Outside the first sura rows are shifted by one, so the last row is ayatsSize
				// rather than ayatsSize - 1.
				mAyatLayoutManager?.scrollToPositionWithOffset(ayatsSize - 3, 0)
				if (mAyatAdapter!!.isFirstSura()) {
					mAyatLayoutManager!!.scrollToPositionSnapEnd(ayatsSize - 1)
				} else {
					mAyatLayoutManager!!.scrollToPositionSnapEnd(ayatsSize)
				}
			} else {
				scrollToAyat(0)
			}
		}
	}

	override fun ayatMenuOpened(position: Int) {
		mAyatRecyclerView?.isScrollingToPosition = true
		Log.d(TAG, "activity smoothScrollToPosition $position")
		mAyatLayoutManager?.smoothScrollToPosition(position)
	}

	override fun audioStarting(withScrollToAyat: Boolean) {
		super.audioStarting(withScrollToAyat)

		var positions = presenter.getAudioPosition()
		var suraIndex = positions.suraIndex
		var ayatIndex = positions.ayatIndex
		// A negative index means there is no audio position, so nothing happens.
		if (suraIndex < 0 || ayatIndex < 0) return

		// Same sura: scroll to the 1-based audio ayat and rebind every row. Another sura with
		// scrolling requested: point the presenter at its first ayat and start this activity
		// again, which reaches onNewIntent when it is on top. Otherwise nothing happens.
		when {
			suraIndex == presenter.koranPosition.suraIndex -> {
				if (withScrollToAyat) {
					mAyatRecyclerView?.isScrollingToPosition = true
					smoothScrollToAyat(ayatIndex - 1)
				}
				mAyatAdapter?.notifyDataSetChanged()
			}
			withScrollToAyat -> {
				presenter.koranPosition = presenter.koranPosition.copy(suraIndex = suraIndex, ayatIndex = 1)
				presenter.loadSuraNameByIndex(suraIndex)
				Companion.startActivity(this, presenter.koranPosition)
			}
		}
	}

	override fun onClose() {
		super.onClose()
		var ayatIndex = presenter.getAudioPosition().ayatIndex
		// Passes the adapter the 0-based row of the audio ayat when the player closes.
		mAyatAdapter?.updatePosition(ayatIndex - 1)
	}

	private fun scrollToAyat(ayatPosition: Int) {
		// Outside the first sura rows are one place later, so ayat 0 maps to row 1; both branches
		// use a 2-pixel offset.
		if (mAyatAdapter!!.isFirstSura()) {
			mAyatLayoutManager!!.scrollToPositionWithOffset(ayatPosition, 2)
		} else {
			mAyatLayoutManager!!.scrollToPositionWithOffset(ayatPosition + 1, 2)
		}
	}

	private fun smoothScrollToAyat(ayatPosition: Int) {
		val lastVisibleAyatPosition = mAyatLayoutManager!!.findLastVisibleItemPosition()
		// If the target is more than 7 rows from the last visible row, jump instead of scrolling
		// smoothly. For example, last visible 3 and target 12 differ by 9, so it jumps.
		val scrollTo = if (!mAyatAdapter!!.isFirstSura()) ayatPosition + 1 else ayatPosition
		// far targets jump directly instead of a long smooth scroll
		if (Math.abs(scrollTo - lastVisibleAyatPosition) > 7) {
			mAyatLayoutManager!!.scrollToPositionWithOffset(scrollTo, 2)
		} else {
			mAyatLayoutManager!!.smoothScrollToPosition(scrollTo)
		}
	}

	/**
	 * Maps the selected TextView's id to the variant type to store, and throws for any other view.
	 */
	private fun getKoranVariantByTextView(textView: TextView) =
		when (textView.id) {
			R.id.item_ayat_arabic_text -> KoranVariantRepository.Companion.Types.ARABIC
			R.id.item_ayat_translit_text -> KoranVariantRepository.Companion.Types.TRANSLIT
			R.id.item_ayat_translation_text -> KoranVariantRepository.Companion.Types.TRANSLATION
			else -> throw IllegalArgumentException("undefined textview")
		}
}
