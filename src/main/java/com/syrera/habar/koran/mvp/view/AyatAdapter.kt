/*
 * Displays one sura's ayats in a RecyclerView, with a "previous sura" row at the top unless the
 * sura is the first and a "next sura" row at the bottom unless it is the last. Adapter positions
 * and indexes in the ayat list differ by that leading row, so every refresh finds an ayat by id,
 * converts its index and notifies the shifted position. Each ayat row takes its texts, highlight
 * spans, audio-played background, status icons and an overlay menu whose actions go to the
 * presenter. At most one row's menu is tracked as open, and swapping in new data closes it. All
 * counts and mappings read currentSuraIndex live, so it should match the list passed to swap.
 */
package com.syrera.habar.koran.mvp.view

import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.database.AyatHighlightModel
import com.syrera.habar.koran.mvp.model.AyatViewModel
import com.syrera.habar.koran.mvp.model.HighlightViewModel
import com.syrera.habar.koran.mvp.presenter.IAyatPresenter
import com.syrera.habar.utils.StringUtils
import instruments.extensions.bindView
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.onClick

class AyatAdapter(var currentSuraIndex: Int, private val presenter: IAyatPresenter) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * The int values are what getItemViewType returns and onCreateViewHolder switches on.
         */
        enum class ItemViewType(val i: Int) { FIRST(0), AYAT(1), LAST(2) }
        val TAG = "#HABAR " + AyatAdapter::class.java.simpleName
        /**
         * Index of the last sura; isLastSura compares against it, and the last sura gets no "next
         * sura" row.
         */
        const val MAX_SURA_INDEX = 114
        /**
         * Fade duration in milliseconds, used for both opening and closing the row menu.
         */
        private const val MENU_ANIMATION_LENGTH = 150L
    }

    /**
     * The capacity only presizes the backing array, and the list starts empty.
     */
    private val ayats: MutableList<AyatViewModel> = ArrayList(6_400)
    /**
     * When true, the change-sura rows show the release subtitle instead of their normal one.
     */
    var isCompletelyShowedChangeSura: Boolean = false
    /**
     * The row whose menu is currently open, or null; openMenu and closeMenu keep it to at most one
     * row.
     */
    private var openedMenuItem: AyatViewHolder? = null

    fun swap(newAyats: List<AyatViewModel>) {
        ayats.clear()
        ayats.addAll(newAyats)
        // Positions change with the new data, so a menu left open would belong to a different
        // ayat.
        openedMenuItem?.closeMenu()

        notifyDataSetChanged()
    }

    /**
     * Takes an index in the ayat list and shifts it past the "previous sura" row, the same mapping
     * as getViewHolderPosition.
     */
    fun updatePosition(position: Int) {
        if (this.isFirstSura()) notifyItemChanged(position)
        else notifyItemChanged(position + 1)
    }

    fun refreshViewed(idAyat: Int, isViewed: Boolean) {
        // An id that is not in the current sura gives -1, and the method returns without notifying
        // anything.
        val ayatPosition = ayats.indexOfFirst { it.id == idAyat }
        if (ayatPosition < 0) return

        // Ayats are replaced with a copy rather than changed in place, and the row is rebound from
        // the new copy.
        updateAyatInArray(ayats[ayatPosition].copy(isViewed = isViewed), ayatPosition)
        val position = getViewHolderPosition(ayatPosition)
        notifyItemChanged(position)
    }

    fun refreshFavorite(idAyat: Int, isFavorite: Boolean) {
        val ayatPosition = ayats.indexOfFirst { it.id == idAyat }
        if (ayatPosition < 0) return

        updateAyatInArray(ayats[ayatPosition].copy(isFavorite = isFavorite), ayatPosition)
        val position = getViewHolderPosition(ayatPosition)
        notifyItemChanged(position)
    }

    fun refreshNote(idAyat: Int, note: String?) {
        val ayatPosition = ayats.indexOfFirst { it.id == idAyat }
        if (ayatPosition < 0) return

        updateAyatInArray(ayats[ayatPosition].copy(note = note), ayatPosition)
        val position = getViewHolderPosition(ayatPosition)
        notifyItemChanged(position)
    }

    fun refreshHighlights(highlights: HighlightViewModel) {
        refreshHighlights(highlights.idAyat)
    }

    /**
     * Highlights are not kept in the list; rebinding the row makes it ask the presenter for them
     * again.
     */
    fun refreshHighlights(idAyat: Int) {
        val ayatPosition = ayats.indexOfFirst { it.id == idAyat }
        val position = getViewHolderPosition(ayatPosition)
        notifyItemChanged(position)
    }

    /**
     * For sura 1 there is no leading row, so position 0 is an ayat.
     */
    override fun getItemViewType(position: Int): Int = when {
        position == 0 && !this.isFirstSura() -> ItemViewType.FIRST.i
        position == this.positionOfLastChangeSuraItem() -> ItemViewType.LAST.i
        else -> ItemViewType.AYAT.i
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val arrayPosition = getArrayPosition(position)

        // Binding an ayat row reports its ayat index to the presenter, so the last-viewed position
        // follows whichever row was bound last.
        if (holder is AyatViewHolder && ayats.isNotEmpty()) {
            holder.bind(position)

            presenter.refreshLastViewedPosition(ayats[arrayPosition].index)
        }

        // Position 0 can only be a change-sura row when it is the "previous sura" row, so true
        // selects the previous-sura texts.
        if (holder is AyatChangeSuraViewHolder) holder.bind(position == 0)
    }

    /**
     * Example: a middle sura with 10 ayats gives 12 items (0 previous, 1 to 10 ayats, 11 next);
     * sura 1 with 7 ayats gives 8 items (0 to 6 ayats, 7 next). An empty list shows no change-sura
     * rows at all.
     */
    override fun getItemCount(): Int = when {
        ayats.isEmpty() -> 0
        this.isFirstSura() || this.isLastSura() -> ayats.size + 1
        else -> ayats.size + 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                ItemViewType.AYAT.i -> {
                    val view = LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_ayat, parent, false)

                    AyatViewHolder(view)
                }
                ItemViewType.FIRST.i -> {
                    val view = LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_ayat_prev_sura, parent, false)

                    AyatChangeSuraViewHolder(view)
                }
                ItemViewType.LAST.i -> {
                    val view = LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_ayat_next_sura, parent, false)

                    AyatChangeSuraViewHolder(view)
                }
                else -> {
                    // Only the three ItemViewType values are ever returned by getItemViewType.
                    throw  IllegalArgumentException("not right view holder type $viewType")
                }
            }

    /**
     * For the last sura this returns ayats.size + 1 while the item count is ayats.size + 1, so no
     * position is ever a LAST row there.
     */
    fun positionOfLastChangeSuraItem(): Int = if (this.isFirstSura()) ayats.size else ayats.size + 1

    fun isFirstSura() = currentSuraIndex == 1

    fun isLastSura() = currentSuraIndex == MAX_SURA_INDEX

    // Every sura but the first starts with a "previous sura" item, shifting the ayats by one
    private fun getArrayPosition(position: Int): Int =
            if (!this.isFirstSura()) position - 1 else position

    /**
     * Takes an index in the list, not an adapter position.
     */
    internal fun getAyat(position: Int) = ayats[position]

    /**
     * This is the reverse of getArrayPosition; for example, list index 0 in sura 2 is adapter
     * position 1.
     */
    private fun getViewHolderPosition(position: Int): Int =
            if (!this.isFirstSura()) position + 1 else position

    /**
     * Removing and inserting at the same index replaces the element while keeping the order of the
     * others.
     */
    private fun updateAyatInArray(ayat: AyatViewModel, ayatPosition: Int) {
        ayats.removeAt(ayatPosition)
        ayats.add(ayatPosition, ayat)
    }

    /**
     * The notifications are posted to the Handler's looper instead of being sent at once, so the
     * rebind of the change-sura rows runs after the current callback has returned.
     */
    fun onCompletelyVisibilityChanged() {
        if (!this.isFirstSura())
            Handler().post { notifyItemChanged(0) }

        if (!this.isLastSura())
            Handler().post { notifyItemChanged(positionOfLastChangeSuraItem()) }
    }

    /**
     * Views are bound lazily through bindView; the click listeners are set again on every bind and
     * so always belong to the ayat bound last.
     */
    inner class AyatViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        private val container: ViewGroup by bindView(R.id.item_ayat)
        private val arabic: TextView by bindView(R.id.item_ayat_arabic_text)
        private val translation: TextView by bindView(R.id.item_ayat_translation_text)
        private val translit: TextView by bindView(R.id.item_ayat_translit_text)
        private val number: TextView by bindView(R.id.item_ayat_number)
        private val viewedImg: ImageView by bindView(R.id.item_ayat_viewed)
        private val favoriteImg: ImageView by bindView(R.id.item_ayat_favorite)
        private val noteImg: ImageView by bindView(R.id.item_ayat_notes)

        internal val menuContainer: ViewGroup by bindView(R.id.item_ayat_menu)
        internal val menuBackground: ImageView by bindView(R.id.item_ayat_menu_background)
        private val menuMore: ImageView by bindView(R.id.item_ayat_menu_more)
        private val menuViewed: ViewGroup by bindView(R.id.item_ayat_menu_viewed)
        private val menuFavorite: ViewGroup by bindView(R.id.item_ayat_menu_favorite)
        private val menuNote: ViewGroup by bindView(R.id.item_ayat_menu_notes)
        private val menuAudio: ViewGroup by bindView(R.id.item_ayat_menu_audio)

        /**
         * Takes an adapter position; every ayat read inside, including those in click listeners,
         * is looked up by the converted index when it is used.
         */
        fun bind(position: Int) {
            val ayatArrayPosition = getArrayPosition(position)

            // The row is tagged with the ayat id, not with its position.
            itemView.setTag(getAyat(ayatArrayPosition).id)

            refreshAudioPlayed(ayatArrayPosition)
            refreshViewed(getAyat(ayatArrayPosition).isViewed)
            refreshFavorite(getAyat(ayatArrayPosition).isFavorite)
            refreshNote(getAyat(ayatArrayPosition).note)
            refreshHighlights(getAyat(ayatArrayPosition))

            number.text = StringUtils.toArabicStr(getAyat(ayatArrayPosition).index)

            container.onClick { this@AyatViewHolder.openMenu() }
            menuMore.onClick { this@AyatViewHolder.openMenu() }
            menuContainer.onClick { closeMenu() }

            menuNote.onClick {
                closeMenu()
                presenter.openNoteActivity(itemView.context, getAyat(ayatArrayPosition))
            }
            // The viewed and favorite actions send the negation of the current flag; the adapter
            // only changes when refreshViewed or refreshFavorite is called back.
            menuViewed.onClick {
                presenter.setViewed(getAyat(ayatArrayPosition).id, !getAyat(ayatArrayPosition).isViewed)
                closeMenu()
            }
            menuFavorite.onClick {
                presenter.setFavorite(getAyat(ayatArrayPosition).id, !getAyat(ayatArrayPosition).isFavorite)
                closeMenu()
            }
            menuAudio.onClick {
                closeMenu()
                presenter.initPlayer(currentSuraIndex, getAyat(ayatArrayPosition).index)
            }
        }

        /**
         * The row is tinted only when the audio's sura matches the presenter's current sura and
         * its ayat index matches this ayat; otherwise the background is reset to white, because
         * recycled rows keep their old color.
         */
        private fun refreshAudioPlayed(ayatArrayPosition: Int) {
            val playedPosition = presenter.getAudioPosition()
            val currentPosition = presenter.koranPosition

            if (playedPosition.suraIndex == currentPosition.suraIndex &&
                    playedPosition.ayatIndex == getAyat(ayatArrayPosition).index)
                container.backgroundColor = itemView.context.resources.getColor(R.color.koran_audio_played_bg)
            else
                container.backgroundColor = itemView.context.resources.getColor(R.color.white)
        }

        private fun refreshViewed(isViewed: Boolean) {
            if (isViewed) viewedImg.visibility = View.VISIBLE
            else viewedImg.visibility = View.GONE
        }

        private fun refreshFavorite(isFavorite: Boolean) {
            if (isFavorite) favoriteImg.visibility = View.VISIBLE
            else favoriteImg.visibility = View.GONE
        }

        private fun refreshNote(note: String?) {
            if (note.isNullOrBlank()) noteImg.visibility = View.GONE
            else noteImg.visibility = View.VISIBLE
        }

        /**
         * A null result from the presenter means no highlights, and the plain texts are shown; the
         * transliteration is parsed as HTML in both branches.
         */
        private fun refreshHighlights(ayat: AyatViewModel) {
            val highlightsOfAyat = presenter.getHighlightsOfAyat(ayat.id)

            if (highlightsOfAyat == null) {
                arabic.text = ayat.arabic
                translation.text = StringUtils.withIndex(ayat.translation, ayat.index)
                translit.text = StringUtils.withIndex(Html.fromHtml(ayat.translit), ayat.index)
            } else
                refreshHighlights(highlightsOfAyat, ayat)

            // A recycled row may have held longer or shorter text, so the text views and the row
            // are laid out again to fit the new content.
            arabic.requestLayout()
            translation.requestLayout()
            translit.requestLayout()
            itemView.requestLayout()
        }

        /**
         * Each of the three texts is spanned only when its own highlight list is not empty, so one
         * field can be highlighted while the others stay plain.
         */
        private fun refreshHighlights(highlightsOfAyat: HighlightViewModel, ayat: AyatViewModel) {
            val arabicHighlights = highlightsOfAyat.arabic
            val translationHighlights = highlightsOfAyat.translation
            val translitHighlights = highlightsOfAyat.translit

            if (arabicHighlights.isNotEmpty())
                arabic.text = spannedHighlights(arabicHighlights, ayat.arabic)
            else
                arabic.text = ayat.arabic

            if (translitHighlights.isNotEmpty())
                translit.text = StringUtils.withIndex(
                        spannedHighlights(translitHighlights, Html.fromHtml(ayat.translit)), ayat.index)
            else
                translit.text = StringUtils.withIndex(Html.fromHtml(ayat.translit), ayat.index)

            if (translationHighlights.isEmpty())
                translation.text = StringUtils.withIndex(ayat.translation, ayat.index)
            else
                translation.text =
                        StringUtils.withIndex(spannedHighlights(translationHighlights, ayat.translation), ayat.index)
        }

        /**
         * Each highlight colors the range from start up to but not including end; for "In the
         * name", 3 and 7 color "the ". Offsets must lie within the text, or setSpan throws.
         */
        private fun spannedHighlights(highlights: List<AyatHighlightModel>, text: String): SpannableString {
            val spannable = SpannableString(text)
            highlights.forEach {
                spannable.setSpan(
                        BackgroundColorSpan(itemView.context.resources.getColor(R.color.colorHighlight)),
                        it.startSelectionPosition, it.endSelectionPosition,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return spannable
        }

        /**
         * The copy keeps the spans that the HTML parsing produced, and the highlight offsets count
         * characters of the parsed text rather than of the raw HTML.
         */
        private fun spannedHighlights(highlights: List<AyatHighlightModel>, text: Spanned): Spanned {
            val spannable = SpannableString(text)
            highlights.forEach {
                spannable.setSpan(
                        BackgroundColorSpan(itemView.context.resources.getColor(R.color.colorHighlight)),
                        it.startSelectionPosition, it.endSelectionPosition,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return spannable
        }

        /**
         * Both layers start fully transparent and are made visible before fading in; the
         * background stops at 0.8 alpha so the row under it stays partly visible.
         */
        internal fun openMenu() {
            menuContainer.alpha = 0f
            menuContainer.visibility = View.VISIBLE
            menuContainer.animate().alpha(1f).setDuration(MENU_ANIMATION_LENGTH).start()

            menuBackground.alpha = 0f
            menuBackground.visibility = View.VISIBLE
            menuBackground.animate().alpha(0.8f).setDuration(MENU_ANIMATION_LENGTH).start()

            // The previous row must be closed before this row is stored, because closeMenu clears
            // openedMenuItem and would otherwise erase the new value.
            this@AyatAdapter.openedMenuItem?.closeMenu()
            this@AyatAdapter.openedMenuItem = this
            presenter.ayatMenuOpened(this@AyatAdapter.openedMenuItem!!.adapterPosition)
        }

        /**
         * The field is cleared at once, but each layer is set to GONE only when its fade-out ends.
         */
        fun closeMenu() {
            this@AyatAdapter.openedMenuItem = null

            menuContainer.animate().alpha(0f).setDuration(MENU_ANIMATION_LENGTH).withEndAction {
                menuContainer.visibility = View.GONE
            }.start()

            menuBackground.animate().alpha(0f).setDuration(MENU_ANIMATION_LENGTH).withEndAction {
                menuBackground.visibility = View.GONE
            }.start()
        }
    }

    /**
     * Serves both the "previous sura" and the "next sura" rows; only the inflated layout and the
     * texts set in bind differ.
     */
    inner class AyatChangeSuraViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        private val text: TextView by bindView(R.id.item_ayat_change_sura_text)
        private val subtext: TextView by bindView(R.id.item_ayat_change_sura_subtext)

        fun bind(isFirst: Boolean) {
            if (isFirst) {
                text.text = itemView.context.getString(R.string.QuranPreviousSuraTitle)
                subtext.text = itemView.context.getString(R.string.QuranPreviousSuraSubTitle)
            } else {
                text.text = itemView.context.getString(R.string.QuranNextSuraTitle)
                subtext.text = itemView.context.getString(R.string.QuranNextSuraSubTitle)
            }

            // This check runs after the direction texts are set, so when the flag is on, the
            // release subtitle replaces whichever subtitle was chosen.
            if (isCompletelyShowedChangeSura)
                subtext.text = itemView.context.getString(R.string.QuranReleaseSuraSubTitle)
        }
    }
}
