/*
 * The inherited attach() calls onCreateView and then onViewCreated. That builds one grid page for
 * recents and one for each category, links tab i and page i both ways, and wires backspace. A
 * click in any grid goes to onEmojiconClicked. It passes the emoji to the listener and moves it to
 * the front of recents, then notifies the recents grid so page 0 redraws.
 */
package github.ankushsachdeva.emojicon

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.TextView
import com.syrera.habar.keyboard.HabarKeyboardView
import com.syrera.habar.view.popup.OverKeyboardPopupWindow

/**
 * The emoji keyboard shown over the app's or the system keyboard: a page of recently used emoji
 * and one page per category, chosen by the tabs, and a backspace key.
 */
class EmojiconsPopup(rootView: View, context: Context, keyboardView: HabarKeyboardView) :
        OverKeyboardPopupWindow(context, rootView, keyboardView) {

    fun interface OnEmojiconClickedListener {
        fun onEmojiconClicked(emojicon: Emojicon?)
    }

    fun interface OnEmojiconBackspaceClickedListener {
        fun onEmojiconBackspaceClicked(v: View)
    }

    private var onEmojiconClickedListener: OnEmojiconClickedListener? = null
    private var onEmojiconBackspaceClickedListener: OnEmojiconBackspaceClickedListener? = null

    private val recents = mutableListOf<Emojicon>()
    private var recentsAdapter: ArrayAdapter<Emojicon>? = null

    /**
     * Builds the view and starts watching the keyboard. Listeners may be set afterwards, because
     * clicks read them each time.
     */
    fun addListenerOnSizeForKeyboard() = attach()

    /**
     * It takes effect at the next layout check, because the keyboard height is read from this flag
     * on each check.
     */
    fun setAndroidKeyboard(androidKeyboard: Boolean) {
        useAndroidKeyboard = androidKeyboard
    }

    fun setOnEmojiconClickedListener(listener: OnEmojiconClickedListener) {
        onEmojiconClickedListener = listener
    }

    fun setOnEmojiconBackspaceClickedListener(listener: OnEmojiconBackspaceClickedListener) {
        onEmojiconBackspaceClickedListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater): View = inflater.inflate(R.layout.emojicons, null, false)

    override fun onViewCreated(view: View) {
        // Recents come first, so page i matches TAB_IDS[i]. The recents page wraps the same list
        // that later clicks reorder.
        val pages = (listOf(recents) + CATEGORIES).map { page(view.context, it) }
        val pager = view.findViewById<ViewPager>(R.id.emojis_pager)
        pager.adapter = object : PagerAdapter() {
            // The pages are built once and kept, so instantiateItem re-adds the same view instead
            // of inflating a new one.
            override fun getCount() = pages.size
            override fun isViewFromObject(view: View, item: Any) = view === item
            override fun instantiateItem(container: ViewGroup, position: Int): Any = pages[position].also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
        }
        val tabs = TAB_IDS.map { view.findViewById<View>(it) }
        // Tab i shows page i; the page listener then marks only tab i as selected.
        tabs.forEachIndexed { i, tab -> tab.setOnClickListener { pager.currentItem = i } }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = tabs.forEachIndexed { i, tab -> tab.isSelected = i == position }
        })
        // Opens on the first category while nothing has been used yet.
        pager.currentItem = 1
        tabs[1].isSelected = true
        view.findViewById<View>(R.id.emojis_backspace).setOnClickListener {
            onEmojiconBackspaceClickedListener?.onEmojiconBackspaceClicked(it)
        }
    }

    private fun page(context: Context, emojicons: List<Emojicon>): View {
        val page = LayoutInflater.from(context).inflate(R.layout.emojicon_grid, null, false)
        val gridView = page.findViewById<GridView>(R.id.Emoji_GridView)
        val adapter = object : ArrayAdapter<Emojicon>(context, R.layout.emojicon_item, emojicons) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Recycled item views are reused and only get new text.
                val item = convertView ?: LayoutInflater.from(context).inflate(R.layout.emojicon_item, parent, false)
                item.findViewById<TextView>(R.id.emojicon_icon).text = getItem(position)?.emoji
                return item
            }
        }
        gridView.adapter = adapter
        gridView.setOnItemClickListener { _, _, position, _ -> onEmojiconClicked(adapter.getItem(position)) }
        // Identity, not content, picks out the recents page among the pages.
        if (emojicons === recents) recentsAdapter = adapter
        return page
    }

    private fun onEmojiconClicked(emojicon: Emojicon?) {
        onEmojiconClickedListener?.onEmojiconClicked(emojicon)
        if (emojicon != null) {
            // Removing, then inserting at 0, moves a repeated emoji to the front instead of
            // listing it twice. Emojicon keeps reference equality, so only the same object
            // matches. Each emoji object is created once in CATEGORIES and then shared with
            // recents, so repeats are found.
            recents.remove(emojicon)
            recents.add(0, emojicon)
            recentsAdapter?.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * The order must match the page order: recents first, then CATEGORIES in order.
         */
        private val TAB_IDS = listOf(R.id.emojis_tab_0_recents, R.id.emojis_tab_1_people, R.id.emojis_tab_2_nature,
                R.id.emojis_tab_3_objects, R.id.emojis_tab_4_cars, R.id.emojis_tab_5_punctuation)

        /**
         * People, nature, objects, travel and symbols, each as runs of Unicode code points.
         */
        private val CATEGORIES: List<List<Emojicon>> = listOf(
                emojicons(0x1F600..0x1F64F),
                emojicons(0x1F330..0x1F344) + emojicons(0x1F400..0x1F43C),
                emojicons(0x1F380..0x1F3CA),
                emojicons(0x1F680..0x1F6C5),
                emojicons(0x1F500..0x1F53D))

        /**
         * Character.toChars turns each code point, all above U+FFFF here, into a surrogate pair,
         * so each emoji String is two chars long.
         */
        private fun emojicons(codePoints: IntRange) = codePoints.map { Emojicon(String(Character.toChars(it))) }
    }
}
