/*
 * Records a voice message through the chat's send button, with the microphone and the AAC encoder
 * replaced by Robolectric shadows, then sends the message and plays it back. The microphone source
 * fills every read with alternating plus and minus 10000 samples and counts its reads, so the test
 * can wait until recording has really taken audio. After the send job runs, the message's system
 * info is decoded as a SoundAttachment, and its histogram and duration are compared with the
 * waveform and timer the chat row shows. Playback is driven by registering the stored file's path
 * with ShadowMediaPlayer and advancing the main looper.
 */
package com.syrera.habar.chatmedia

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.syrera.habar.R
import com.syrera.habar.chat.ChatSending
import com.syrera.habar.StandIns
import com.syrera.habar.base.models.SoundAttachment
import com.syrera.habar.chat.SeekWaveFormView
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageHelper
import com.syrera.habar.idleUntil
import com.syrera.habar.media.AudioRecorder
import com.syrera.habar.services.chatjob.SendMessagesJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** A voice message: recorded with the send button, sent with its waveform, played back from the chat. */
@RunWith(RobolectricTestRunner::class)
class ChatVoiceTest {

    @get:Rule
    val standIns = StandIns()

    @Test
    fun aVoiceMessageIsRecordedSentWithItsWaveformAndPlayedBack() {
        // The microphone: a square wave of amplitude 10000, whose gain the recorder takes as sqrt(10000) = 100.
        val reads = AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Samples alternate by index within each read, 10000 at even indexes and -10000 at
                // odd ones, so every buffer has the same magnitude from start to end.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (i % 2 == 0) 10000 else -10000
                // An AtomicInteger, because the recorder calls this source on its own thread while
                // the test reads the count on the main thread.
                reads.incrementAndGet()
                return sizeInShorts
            }
        })
        // The platform's AAC encoder, here passing the samples through.
        ShadowMediaCodec.addEncoder(AudioRecorder.COMPRESSED_AUDIO_FILE_MIME_TYPE, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })

        val chat = ChatMedia.openChat()
        // With nothing typed, the send button records.
        chat.tap(R.id.chat_button_send)
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.voiceRecorderPanel).visibility)
        // At least 100 reads must happen before main-looper time is moved on by two seconds and
        // the big send button stops and sends the take.
        idleUntil { reads.get() >= 100 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        chat.findViewById<View>(R.id.bigSendButton).performClick()
        assertEquals(View.GONE, chat.findViewById<View>(R.id.voiceRecorderPanel).visibility)

        idleUntil { ChatMedia.jobs(SendMessagesJob.TAG) > 0 }
        ChatSending.runJobs()
        idleUntil { ChatMedia.sent().size == 1 }
        val sound = Gson().fromJson(ChatMedia.sent()[0].getProperty("KEY_MESSAGE_SYSTEM_INFO") as String, SoundAttachment::class.java)
        // The recorder times the take by the wall clock on its own threads.
        assertTrue(sound.duration > 0f)
        // Each of the 37 histogram bars is 100, the gain the recorder derives from the 10000
        // amplitude; every bar is equal because every read is the same square wave.
        assertEquals(List(37) { 100f }, sound.histogram)
        assertEquals("audio", ChatMedia.sent()[0].attachments.single().type)

        val list = chat.findViewById<RecyclerView>(R.id.rvMessages)
        idleUntil { list.measure(0, 0); list.layout(0, 0, 1000, 2000); list.findViewHolderForAdapterPosition(0) != null }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The row's waveform view holds the same 37 values, so the histogram reaches the view
        // unchanged after going through sending and the store.
        assertEquals(List(37) { 100f }, row.findViewById<SeekWaveFormView>(R.id.seekWaveForm).values)
        // The timer shows whole seconds as minutes and seconds, both zero-padded: a duration of
        // 2.4 shows "00:02", and one of 75.9 would show "01:15".
        assertEquals(String.format("%02d:%02d", sound.duration.toInt() / 60, sound.duration.toInt() % 60),
                row.findViewById<TextView>(R.id.playChronometer).text.toString())
        // The platform's player knows the recorded file as a five-second clip.
        val recorded = MessageHelper.loadFromDB(ChatHelper.getChatById(ChatMedia.dialog.dialogId)!!).single().attachmentModels.first().localPath
        // MediaInfo(5000, 0) is a 5000 ms clip with no preparation delay, registered under the
        // attachment's local path as stored in the database.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded), ShadowMediaPlayer.MediaInfo(5000, 0))
        row.findViewById<View>(R.id.actionButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Three seconds of looper time into a five-second clip, the timer must read "00:03", which
        // shows it counts playback while the clip is still playing.
        idleUntil { row.findViewById<TextView>(R.id.playChronometer).text.toString() == "00:03" }
    }
}
