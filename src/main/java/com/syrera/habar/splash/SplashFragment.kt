/*
 * Shows one tour page chosen by the position argument. It fills the layout from three parallel
 * resource arrays, each indexed by that position. newInstance stores the position in the
 * arguments, so the page survives the fragment being recreated. onViewCreated reads it back once
 * the views exist.
 */
package com.syrera.habar.splash

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syrera.habar.R
import kotlinx.android.synthetic.main.fragment_splash.*

/**
 * One page of the three-page tour on the splash screen: a picture, a title and a line of text.
 */
class SplashFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_splash, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments the first page shows. A position outside 0..2 makes the indexing below
        // throw.
        val page = arguments?.getInt(ARG_POSITION) ?: 0
        splash_image.setImageResource(IMAGES[page])
        splash_title.setText(TITLES[page])
        splash_text.setText(TEXTS[page])
    }

    companion object {
        private const val ARG_POSITION = "position"
        /**
         * IMAGES, TITLES and TEXTS must keep the same length and order. For example, index 1 is
         * the calls page in all three.
         */
        private val IMAGES = intArrayOf(R.drawable.ic_tab_chat_active, R.drawable.ic_tab_calls_active, R.drawable.ic_tab_namaz_active)
        private val TITLES = intArrayOf(R.string.SplashTourChatsTitle, R.string.SplashTourCallsTitle, R.string.SplashTourNamazTitle)
        private val TEXTS = intArrayOf(R.string.SplashTourChatsText, R.string.SplashTourCallsText, R.string.SplashTourNamazText)

        fun newInstance(position: Int) = SplashFragment().apply {
            arguments = Bundle().apply { putInt(ARG_POSITION, position) }
        }
    }
}
