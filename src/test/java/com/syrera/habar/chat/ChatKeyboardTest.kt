/*
 * Checks chat input through the app's own keyboard view and through the system input method. chat
 * opens Alice's chat with Bob using a keyboard index chosen in the settings, then taps the input.
 * press finds a key by its label and feeds its codes to the view, just as a tap would. The Russian
 * test types, switches language, deletes and sends with the enter key, then checks the stored
 * keyboard choice and the text that reached the server.
 */
package com.syrera.habar.chat

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.quickblox.chat.QBRestChatService
import com.quickblox.core.request.QBRequestGetBuilder
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.idleUntil
import com.syrera.habar.keyboard.HabarKeyboardView
import com.syrera.habar.keyboard.Keyboards
import com.syrera.habar.utils.SharedPrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Typing in a chat with the app's own keyboards (Russian and English, the default languages) or the system's. */
@RunWith(RobolectricTestRunner::class)
class ChatKeyboardTest {

    @get:Rule
    val standIns = StandIns()

    /**
     * Read afresh on each access, so it is the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Alice's chat with Bob, opened with the keyboard [keyboard] chosen in the settings (-1: the system's), input tapped. */
    private fun chat(keyboard: Int): ChatActivity {
        val chat = ChatSending.aliceOpens(ChatPeople.two(), keyboard)
        ChatSending.tapInput(chat)
        return chat
    }

    /** Presses the key labelled [label] on the app's keyboard, as a tap on it does. */
    private fun press(keyboard: HabarKeyboardView, label: String) {
        // first throws if the showing keyboard has no key with that label; the key's first code is
        // the primary one, and the whole array goes along as its codes.
        val key = keyboard.keyboard.keys.first { it.label?.toString() == label }
        keyboard.onKey(key.codes[0], key.codes)
    }

    @Test
    fun typeInRussianSwitchToEnglishAndSendWithEnter() {
        val chat = chat(Keyboards.Russian.ordinal)
        val keyboard = chat.findViewById<HabarKeyboardView>(R.id.keyboardView)
        val input = chat.findViewById<EditText>(R.id.etMessage)
        assertEquals(View.VISIBLE, keyboard.visibility)

        press(keyboard, "д")
        press(keyboard, "а")
        // The "RU" key switches to English and saves the choice in the shared preferences as the
        // enum's ordinal.
        press(keyboard, "RU")
        assertEquals(Keyboards.English, keyboard.currentKeyboard)
        assertEquals(Keyboards.English.ordinal, SharedPrefsHelper.getInstance().selectedKeyBoard)
        press(keyboard, " ")
        press(keyboard, "d")
        press(keyboard, "a")
        assertEquals("да da", input.text.toString())
        // The delete key removes one character before the cursor: "да da" becomes "да d".
        press(keyboard, "⌫")
        assertEquals("да d", input.text.toString())

        // Enter sends: the field empties, and once the jobs run the history holds exactly the
        // typed text.
        press(keyboard, "↵")
        idleUntil { input.text.isEmpty() }
        ChatSending.runJobs()
        // single() holds because this test creates only one dialog.
        val dialog = QBRestChatService.getChatDialogs(null, QBRequestGetBuilder()).perform().single()
        idleUntil { QBRestChatService.getDialogMessages(dialog, QBRequestGetBuilder()).perform().map { it.body } == listOf("да d") }
    }

    @Test
    fun theSystemKeyboardWhenNoAppKeyboardIsChosen() {
        // -1 selects the system keyboard: the app's keyboard view and the smiles button stay gone,
        // and the soft input is shown instead.
        val chat = chat(-1)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.keyboardView).visibility)
        assertTrue(shadowOf(app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.ivSmiles).visibility)
    }
}
