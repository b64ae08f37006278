/*
 * Soft keyboard view that acts as its own key listener: character keys go as strings to the
 * OnKeyGetListener, while Done, Enter and Del become KeyEvents dispatched to the Activity, so
 * setView must be called before any key is pressed. The language keyboards are read once from
 * SharedPrefsHelper at construction, and English is added if missing. Swipes and the language key
 * step through them with the langId counter. Each switch builds a fresh Keyboard and tells the
 * OnKeyboardSwitchedListener, if one is set.
 */
package com.syrera.habar.keyboard;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import com.syrera.habar.R;
import com.syrera.habar.utils.SharedPrefsHelper;

import java.util.LinkedList;
import java.util.List;

public class HabarKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener {

    private OnKeyGetListener listener;
    private Activity activity;
    private Keyboard mKeyboard;
    private InputMethodManager mInputMethodManager;
    private boolean caps = false;
    /**
     * Languages to cycle through, in preference order; after init it holds at least English.
     */
    private List<Keyboards> enabledKeyboards = new LinkedList<>();
    /**
     * Running step counter that is never wrapped itself; each use reduces it modulo the list size
     * to pick an index.
     */
    private int langId = 0;
    private Keyboards selectedLang;
    private OnKeyboardSwitchedListener mOnKeyboardSwitchedListener;
    /**
     * Custom code for the language key, distinct from Keyboard's built-in negative codes such as
     * SHIFT -1 and DELETE -5.
     */
    static final int KEYCODE_LANGUAGE_SWITCH = -101;

    public HabarKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public HabarKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {

        // Skipped in the layout editor preview, so no preferences are read there.
        if (!isInEditMode()) {

            setPreviewEnabled(false);
            setOnKeyboardActionListener(this);

            getEnabledKeyboards();

            // The first enabled language starts out selected, which matches langId 0.
            selectedLang = enabledKeyboards.get(0);
            mKeyboard = new Keyboard(getContext(), enabledKeyboards.get(0).getKeyboardRes());
            setKeyboard(mKeyboard);
        }

    }

    private void getEnabledKeyboards() {
        for (String lang : SharedPrefsHelper.getInstance().getLanguages()) {
            // Each stored value is an ordinal string; a non-numeric one makes Integer.valueOf
            // throw, and a repeated one appears twice in the cycle.
            enabledKeyboards.add(Keyboards.fromOrdinal(Integer.valueOf(lang)));
        }
        if (!enabledKeyboards.contains(Keyboards.English)) {
            enabledKeyboards.add(Keyboards.English);
        }
    }

    public Keyboards getCurrentKeyboard() {
        return selectedLang;
    }

    public void showWithAnimation(Animation animation) {

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                HabarKeyboardView.this.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        this.setAnimation(animation);
    }

    public void setView(Activity activity, OnKeyGetListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private void prevKeyboard() {
        // keep the index non-negative when stepping back past the first keyboard
        int size = enabledKeyboards.size();
        // With three keyboards and langId 0, langId becomes -1, -1 % 3 is -1, adding 3 gives 2,
        // and 2 % 3 picks the last keyboard.
        selectedLang = enabledKeyboards.get(((--langId % size) + size) % size);
        switchKeyboard(selectedLang);
    }


    private void nextKeyboard() {
        // With two keyboards and langId 1, langId becomes 2 and 2 % 2 picks index 0, wrapping back
        // to the first.
        selectedLang = enabledKeyboards.get(++langId % enabledKeyboards.size());
        switchKeyboard(selectedLang);
    }

    public void setKeyboardByLang(int lang) {
        // langId is left unchanged, so the next swipe or language key steps from the earlier
        // position; the language also need not be in enabledKeyboards.
        selectedLang = Keyboards.fromOrdinal(lang);
        switchKeyboard(selectedLang);
    }

    private void switchKeyboard(Keyboards keyboards) {
        // Every switch builds a new Keyboard from the layout resource, which also replaces the
        // symbols layout if it was showing.
        mKeyboard = new Keyboard(getContext(), keyboards.getKeyboardRes());
        setKeyboard(mKeyboard);
        invalidateAllKeys();
        if (getOnKeyboardSwitchedListener() != null) {
            getOnKeyboardSwitchedListener().onKeyboardSwitch(keyboards);
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // The same timestamp serves as both the down time and the event time of any KeyEvent built
        // below.
        long eventTime = System.currentTimeMillis();
        KeyEvent event = null;
        switch (primaryCode) {
            case KEYCODE_LANGUAGE_SWITCH:
                // Steps to the next entry of enabledKeyboards.
                nextKeyboard();
                break;
            case Keyboard.KEYCODE_SHIFT: // Shift
                // Shift toggles and stays on until it is pressed again; letters typed meanwhile
                // are upper-cased in the default branch.
                caps = !caps;
                mKeyboard.setShifted(caps);
                invalidateAllKeys();
                break;
            case Keyboard.KEYCODE_DELETE:
                nextKeyboard();
                break;
            case Keyboard.KEYCODE_DONE: // Done
                event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, primaryCode, 0,
                        0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                break;
            case Keyboard.KEYCODE_CANCEL: // ABC
                // The ABC key reloads the selected language's layout; the symbols key leaves
                // selectedLang unchanged, so this returns to the language shown before.
                mKeyboard = new Keyboard(getContext(), selectedLang.getKeyboardRes());
                setKeyboard(mKeyboard);
                invalidateAllKeys();
                break;
            case Keyboard.KEYCODE_MODE_CHANGE: // Symbol Keypad
                mKeyboard = new Keyboard(getContext(), R.xml.symbols);
                setKeyboard(mKeyboard);
                invalidateAllKeys();
                break;
            default:
                // Any other code is treated as a character: it is cast to char, upper-cased only
                // if it is a letter and caps is on, then handed to listener.
                char code = (char) primaryCode;
                if (Character.isLetter(code) && caps) {
                    code = Character.toUpperCase(code);
                }
                listener.onKey(String.valueOf(code));
                break;
            // These are Android key codes, not Keyboard codes; case order in a switch does not
            // affect matching, so they match even though they follow default.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
                event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, primaryCode, 0,
                        0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                break;
        }
        // Only Done, Enter and Del set event, and only an ACTION_DOWN is dispatched, to the
        // activity given in setView.
        if (event != null) {
            activity.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
        // Swiping left steps back through enabledKeyboards, and swiping right steps forward.
        prevKeyboard();
    }

    @Override
    public void swipeRight() {
        nextKeyboard();
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }

    public interface OnKeyGetListener {
        void onKey(String key);
    }

    public OnKeyboardSwitchedListener getOnKeyboardSwitchedListener() {
        return mOnKeyboardSwitchedListener;
    }

    public void setOnKeyboardSwitchedListener(OnKeyboardSwitchedListener mOnKeyboardSwitchedListener) {
        this.mOnKeyboardSwitchedListener = mOnKeyboardSwitchedListener;
    }
}
