/*
 * Shows the available keyboards, the number of chosen languages, and a switch between the system
 * keyboard and the app's own keyboard, storing these choices through SharedPrefsHelper. Views are
 * set up in onResume, so they are rebound each time the screen comes back. The fragment registers
 * on the default EventBus in onStart and stays registered until onDestroy, updating the language
 * count whenever a LangCheckedEvent arrives. A next button forwards to RegisterActivity and is
 * shown only when that activity hosts the fragment.
 */
package com.syrera.habar.register

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.keyboard.Keyboards
import com.syrera.habar.settings.LangCheckedEvent
import com.syrera.habar.utils.SharedPrefsHelper

import instruments.extensions.bindView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SelectLangFragment : Fragment(), SelectLangAdapter.OnLangSelectListener {

    companion object {

        fun newInstance(): SelectLangFragment {
            return SelectLangFragment().apply { arguments = Bundle() }
        }
    }

    private lateinit var rootView: View
    private val langList: RecyclerView by bindView(R.id.fls_recycler_view)
    private val selectedLangText: TextView by bindView(R.id.fls_text_lang)
    private val btnNext: RelativeLayout by bindView(R.id.fls_next)
    /**
     * Receives this fragment as its OnLangSelectListener. onResume replaces this field after
     * initViews has attached the current instance, so the new adapter is attached only on the next
     * initViews call.
     */
    private var adapter = SelectLangAdapter(Keyboards.getKeyboardsList(), this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_lang_settings, container, false)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        initViews()
        adapter = SelectLangAdapter(Keyboards.getKeyboardsList(), this)
    }

    private fun isSystemKeyboard(): Boolean {
        // The value -1 in selectedKeyBoard marks the system keyboard; any other stored value is
        // treated as a Keyboards ordinal.
        return SharedPrefsHelper.getInstance().selectedKeyBoard == -1
    }

    private fun setSystemKeyboard(isSystem: Boolean) {
        if (isSystem) {
            SharedPrefsHelper.getInstance().saveKeyBoard(-1)
        } else {
            // Turning the app keyboard on always stores Keyboards.Russian.ordinal, whatever
            // keyboard was stored before.
            SharedPrefsHelper.getInstance().saveKeyBoard(Keyboards.Russian.ordinal)
        }
    }


    private fun initViews() {
        val layoutmanager = LinearLayoutManager(context)
        langList.layoutManager = layoutmanager
        langList.adapter = adapter
        // Shows the count rather than the names: three selected languages display "3".
        selectedLangText.text = SharedPrefsHelper.getInstance().getLanguages().size.toString()
        if (activity is RegisterActivity) {
            btnNext.visibility = View.VISIBLE
        } else {
            btnNext.visibility = View.GONE
        }
        view!!.findViewById<SwitchCompat>(R.id.fragment_lang_settings_switch_additional_keyboard).apply {
            // Switch on means the app keyboard. Turning it on calls setSystemKeyboard(false) and
            // saves the Russian ordinal; turning it off saves -1.
            isChecked = !isSystemKeyboard()
            setOnCheckedChangeListener { buttonView, isChecked -> setSystemKeyboard(!isChecked) }
        }
        btnNext.setOnClickListener({ next() })
    }

    private fun next() {
        // The type check makes next a no-op under any other host; RegisterActivity.next receives
        // null.
        if (activity is RegisterActivity) {
            (activity as RegisterActivity).next(null)
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the fragment becomes visible, but unregister happens only in
        // onDestroy, so this check avoids a second register, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Rereads the stored language list on each LangCheckedEvent, so the counter shows whatever the
     * preferences hold at that moment.
     */
    @Subscribe
    fun onLangCheckedEvent(event: LangCheckedEvent) {
        selectedLangText.text = SharedPrefsHelper.getInstance().getLanguages().size.toString()
    }
}
