/*
 * A toolbar search box that opens and closes with a circular reveal animation and passes query
 * text to an OnSearchListener. The init block inflates the layout, styles the inner SearchView,
 * and wires the query, key and click listeners; every later method looks its child views up again
 * by id. showSearch makes the card visible, animates it open from a point near its right edge and
 * brings up the keyboard once the animation ends. hideSearch hides the keyboard, runs the reverse
 * animation, then sets the card to GONE and empties the query. The back icon first clears a
 * non-empty query and only hides the view when the query is already empty.
 */
package com.syrera.habar.utils.ui.views

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.SearchView
import android.text.InputType
import android.text.TextUtils
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import com.syrera.habar.R
import com.syrera.habar.extensions.asDPtoPX
import com.syrera.habar.utils.extensions.makeInvisible
import com.syrera.habar.utils.extensions.makeVisible

class RevealSearchView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = -1
) : FrameLayout(context, attrs, defStyle), View.OnClickListener {

    init {

        FrameLayout.inflate(context, R.layout.toolbar_search_view, this)

        findViewById<SearchView>(R.id.toolbar_search_view).apply {
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            val textView = findViewById<View>(R.id.search_src_text) as? EditText
            textView?.setTextColor(ContextCompat.getColor(context, R.color.black))
            textView?.setHintTextColor(ContextCompat.getColor(context, R.color.habar_text_grey))
            // Expanding the action view keeps the text field open instead of collapsed to an icon,
            // and clearFocus then stops it from taking focus and raising the keyboard while the
            // view is being built.
            onActionViewExpanded()
            clearFocus()
        }

        findViewById<ImageView>(R.id.toolbar_search_view_image_clear).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageView>(R.id.toolbar_search_view_image_clear).setOnClickListener(this)

        clearAnimation()

        findViewById<ImageView>(R.id.image_search_back).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageView>(R.id.image_search_back).setOnClickListener(this)

        findViewById<SearchView>(R.id.toolbar_search_view).setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            // Submit passes the query through even when it is null or empty, unlike the key
            // listener below.
            override fun onQueryTextSubmit(query: String?): Boolean {
                onSearchListener?.onSearchSubmit(query)
                // Returning false lets the SearchView also run its own default submit handling.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                onSearchListener?.onSearchChanged(newText)
                // Every text change also updates the clear icon, so it appears only while there is
                // text.
                toggleClearSearchButton(newText)
                return false
            }
        })

        findViewById<SearchView>(R.id.toolbar_search_view).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Only ACTION_UP is matched, so one Enter or Search press submits once rather than
                // on both key down and key up.
                if (event.action == KeyEvent.ACTION_UP
                        && (keyCode == KeyEvent.KEYCODE_ENTER ||
                                keyCode == KeyEvent.KEYCODE_SEARCH)
                ) {
                    val value = getSearchQuery()
                    // An empty query is not submitted, but the key is still consumed by returning
                    // true below.
                    if (!TextUtils.isEmpty(value) && onSearchListener != null) onSearchListener!!.onSearchSubmit(value)
                    return true
                }
                return false
            }
        })
    }


    /**
     * Nullable; every callback site skips the call when no listener is set.
     */
    var onSearchListener: OnSearchListener? = null

    fun getSearchQuery(): String {
        // Falls back to an empty string when the SearchView has no query.
        return if (findViewById<SearchView>(R.id.toolbar_search_view).query != null) findViewById<SearchView>(R.id.toolbar_search_view).query.toString() else ""
    }

    fun setSearchQuery(query: String) {
        // Passing false sets the text without submitting it; the clear icon is then updated
        // directly from the new text.
        findViewById<SearchView>(R.id.toolbar_search_view).setQuery(query, false)
        toggleClearSearchButton(query)
    }

    /**
     * Both GONE and INVISIBLE count as hidden here.
     */
    fun isSearchViewVisible(): Boolean = findViewById<CardView>(R.id.card_search).visibility == View.VISIBLE

    fun showSearch() {
        // Returning early stops a second call from restarting the reveal on a card that is already
        // shown.
        if (isSearchViewVisible()) return
        findViewById<CardView>(R.id.card_search).makeVisible()

        // The end radius is the card's diagonal: a 1080×168 px card gives hypot ≈ 1093 px, which
        // lets the circle cover every corner from a centre inside the card.
        if (findViewById<CardView>(R.id.card_search).visibility == View.VISIBLE) {
            // Reveal grows from the search icon position near the right edge
            val anim = ViewAnimationUtils.createCircularReveal(findViewById<CardView>(R.id.card_search), findViewById<CardView>(R.id.card_search).width - 56.asDPtoPX(), 23.asDPtoPX(),
                    0f, Math.hypot(findViewById<CardView>(R.id.card_search).width.toDouble(),
                    findViewById<CardView>(R.id.card_search).height.toDouble()).toFloat())

            anim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    // The keyboard is requested only after the reveal finishes, once the field is
                    // fully shown.
                    showSoftInput()
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }

            })

            anim.duration = DURATION_TIME
            anim.start()
            findViewById<CardView>(R.id.card_search).isEnabled = true
        }
    }

    fun hideSearch() {
        if (!isSearchViewVisible()) return
        // The keyboard is dismissed before the collapse starts, while the SearchView still has its
        // window token.
        hideSoftInput()
        // This uses the same centre as showSearch, with the radius running from the diagonal down
        // to 0.
        val anim = ViewAnimationUtils.createCircularReveal(findViewById<CardView>(R.id.card_search), findViewById<CardView>(R.id.card_search).width - 56.asDPtoPX(), 23.asDPtoPX(),
                Math.hypot(findViewById<CardView>(R.id.card_search).width.toDouble(),
                        findViewById<CardView>(R.id.card_search).height.toDouble()).toFloat(), 0f)
        anim.duration = DURATION_TIME
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                // The card becomes GONE only at the end, so it stays drawn while it shrinks;
                // clearing afterwards means the next showSearch starts empty.
                findViewById<CardView>(R.id.card_search).visibility = View.GONE
                clearSearch()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

        })

        anim.start()
    }

    private fun toggleClearSearchButton(query: CharSequence?) {
        // INVISIBLE rather than GONE keeps the icon's layout space, so the text field does not
        // shift when it toggles.
        findViewById<ImageView>(R.id.toolbar_search_view_image_clear).visibility = if (!TextUtils.isEmpty(query)) View.VISIBLE else View.INVISIBLE
    }

    private fun clearSearch() {
        findViewById<SearchView>(R.id.toolbar_search_view).setQuery("", false)
        findViewById<ImageView>(R.id.toolbar_search_view_image_clear).makeInvisible()
    }

    private fun onBackSearch() {
        // The first back press wipes any text; only a press with an empty query closes the view.
        if (!TextUtils.isEmpty(findViewById<SearchView>(R.id.toolbar_search_view).query.toString())) {
            findViewById<SearchView>(R.id.toolbar_search_view).setQuery("", false)
        } else {
            hideSearch()
        }
    }

    private fun getInputMethodManager() = findViewById<SearchView>(R.id.toolbar_search_view).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    @RequiresApi(Build.VERSION_CODES.CUPCAKE)
    private fun hideSoftInput() {
        if (getInputMethodManager().isActive) {
            getInputMethodManager().hideSoftInputFromWindow(findViewById<SearchView>(R.id.toolbar_search_view).windowToken, 0)
        }
    }

    @RequiresApi(Build.VERSION_CODES.CUPCAKE)
    private fun showSoftInput() {
        // The view is made focusable before requestFocus, because a view that cannot take focus
        // would ignore the request. SHOW_IMPLICIT then asks for the keyboard on that view.
        findViewById<SearchView>(R.id.toolbar_search_view).isFocusable = true
        findViewById<SearchView>(R.id.toolbar_search_view).isFocusableInTouchMode = true
        findViewById<SearchView>(R.id.toolbar_search_view).requestFocus()
        getInputMethodManager().showSoftInput(findViewById<SearchView>(R.id.toolbar_search_view), InputMethodManager.SHOW_IMPLICIT)

    }

    override fun onClick(v: View) {
        val id = v.id
        // Clicks from any other id are ignored.
        when (id) {
            R.id.image_search_back -> onBackSearch()
            R.id.toolbar_search_view_image_clear -> clearSearch()
        }
    }

    companion object {
        /**
         * 400 ms, shared by the open and close animations.
         */
        private const val DURATION_TIME = 400L
    }

}
