/*
 * Records mono 16-bit PCM from the microphone, encodes it to AAC, and writes it into an MPEG-4
 * file, while keeping one level value per captured block for drawing a waveform. startRecord
 * starts two threads. A capture thread reads 1024-sample blocks, stores each block's level in
 * gainList, and pushes little-endian byte copies of the block onto a shared queue. An encoder
 * thread drains that queue into MediaCodec and passes the encoded output to MediaMuxer. stopRecord
 * clears the volatile flags that end capture and mark the next queued block as end-of-stream. file
 * must be set before startRecord.
 */
package com.syrera.habar.media

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.sqrt

class AudioRecorder {

    companion object {
        const val COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm"
        /**
         * Timeout for dequeueInputBuffer and dequeueOutputBuffer, which take microseconds, so each
         * wait lasts at most 1 ms.
         */
        const val CODEC_TIMEOUT = 1000L
    }

    private val sampleRate = 44100
    private val bitrate = 128000
    private val channelCount = 1
    /**
     * Matches the 1024-sample read buffer, so each queued block advances the timestamp by
     * 1024/44100 s.
     */
    private var frameSize = 1024

    @Volatile
    private var canRecord = false

    /**
     * Unbounded hand-off from the capture thread to the encoder thread.
     */
    private val blockingQueue = ConcurrentLinkedQueue<ByteBuffer>()

    private lateinit var mediaCodec: MediaCodec
    private lateinit var mediaFormat: MediaFormat
    private lateinit var mediaMuxer: MediaMuxer
    private lateinit var codecBufferInfo: MediaCodec.BufferInfo
    private lateinit var codecInputBuffer: ByteBuffer
    private lateinit var codecOutputBuffer: ByteBuffer

    private var presentationTimeUs: Long = 0L
    private var audioTrackId: Int = 0
    @Volatile
    private var hasDataToEncode: Boolean = false
    private var numFrames: Int = 0

    /**
     * Holds one entry per read block: the square root of the block's peak absolute sample, so a
     * full-scale peak of 32767 gives 181.
     */
    private val gainList = CopyOnWriteArrayList<Int>()

    @Volatile
    private var startRecordTime: Long = 0L

    @Volatile
    private var stopRecordTime: Long = 0L

    var file: File? = null

    /**
     * Averages consecutive gains in groups of gainList.size / barCount, then trims or pads with 1f
     * to exactly barCount values. For example, 10 gains and 3 bars give groups of 3, producing
     * three averages plus a one-value leftover, which is trimmed away. With fewer gains than bars
     * the group size is 0, so every gain falls into the leftover average. A barCount of 0 throws
     * ArithmeticException.
     */
    fun createWaveForm(barCount: Int) : List<Float>{
        val subSample = gainList.size / barCount;
        val gainAvg = ArrayList<Float>()
        var i = 1
        var sum = 0f
        for (j in gainList) {
            sum += j;
            if (i == subSample) {
                gainAvg.add(sum / i)
                sum = 0f
                i = 1
                continue
            }
            i++
        }

        // Counter i has already moved one past the leftover's count, hence i - 1. With no
        // leftover, sum is 0, so a 0 is appended and may be trimmed below.
        gainAvg.add(if (i > 1) sum / (i - 1) else sum)

        if (gainAvg.size > barCount) return gainAvg.subList(0, barCount)

        while (gainAvg.size < barCount) {
            gainAvg.add(1f)
        }

        return gainAvg
    }

    fun startRecord() {
        if (file == null)
            throw IllegalStateException("File cannot be null")

        // Timestamps and frame count restart for each recording.
        presentationTimeUs = 0L
        numFrames = 0

        canRecord = true
        hasDataToEncode = true

        gainList.clear()

        // Must run before the encoder thread starts, because that thread uses the codec, buffer
        // info and muxer created here.
        prepareEncoder()

        lateinit var byteBuffer: ByteBuffer
        lateinit var shortBuffer: ShortBuffer

        val buffer = ShortArray(1024)

        var minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT)
        // Ensures at least one second of mono 16-bit audio: 44100 samples × 2 bytes = 88200 bytes.
        if (minBufferSize < sampleRate * 2)
            minBufferSize = sampleRate * 2

        //create AudioRecord first
        val audioRecord = AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize)

        audioRecord.startRecording()

        // add data to blocking queue from mic
        Thread(Runnable {

            startRecordTime = System.currentTimeMillis()

            while (canRecord) {
                audioRecord.read(buffer, 0, buffer.size)

                // Finds the block's peak absolute sample value.
                var maxRes = -1

                for (i in buffer) {
                    val abs = abs(i.toInt())
                    if (maxRes < abs)
                        maxRes = abs
                }

                gainList.add(sqrt(maxRes.toDouble()).toInt())

                // A fresh buffer per block keeps queued data intact when the shared ShortArray is
                // overwritten by the next read.
                byteBuffer = ByteBuffer.allocate(buffer.size * 2)
                // 16-bit PCM samples are stored in little-endian byte order
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                shortBuffer = byteBuffer.asShortBuffer()
                shortBuffer.put(buffer)
                byteBuffer.rewind()
                blockingQueue.add(byteBuffer)
            }

            // Reached once canRecord is cleared, either by stopRecord or by an encoder failure.
            audioRecord.stop()
            audioRecord.release()

        }).start()

        Thread(Runnable {

            mediaCodec.start()

            var endOfStream = false
            var inputEnded = false

            while (!endOfStream) {

                try {
                    if (!inputEnded) try {

                        // read from queue
                        val poll = blockingQueue.peek() ?: continue

                        val inputBufferId = mediaCodec.dequeueInputBuffer(CODEC_TIMEOUT)
                        if (inputBufferId >= 0) {
                            blockingQueue.poll()
                            // fill inputBuffers[inputBufferId] with valid data
                            codecInputBuffer = mediaCodec.getInputBuffer(inputBufferId)!!
                            codecInputBuffer.clear()
                            codecInputBuffer.put(poll)

                            numFrames++
                            presentationTimeUs = (numFrames * frameSize * 1E6 / sampleRate).toLong()

                            if (hasDataToEncode) {
                                mediaCodec.queueInputBuffer(inputBufferId, 0, poll.capacity(), presentationTimeUs, 0)
                            } else {
                                // After stopRecord, this block carries END_OF_STREAM and no
                                // further input is queued.
                                mediaCodec.queueInputBuffer(inputBufferId, 0, poll.capacity(), presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputEnded = true
                            }
                        }

                    } catch (e: java.lang.Exception) {
                        // Any input-side exception ends encoding and also stops the capture loop.
                        endOfStream = true
                        canRecord = false
                    }

                    val outputBufferId = mediaCodec.dequeueOutputBuffer(codecBufferInfo, CODEC_TIMEOUT)

                    if (outputBufferId >= 0) {
                        // outputBuffers[outputBufferId] is ready to be processed or rendered.
                        codecOutputBuffer = mediaCodec.getOutputBuffer(outputBufferId)!!

                        // Restricts the buffer to the valid bytes described by codecBufferInfo
                        // before it is written.
                        codecOutputBuffer.position(codecBufferInfo.offset)
                        codecOutputBuffer.limit(codecBufferInfo.offset + codecBufferInfo.size)
                        mediaMuxer.writeSampleData(audioTrackId, codecOutputBuffer, codecBufferInfo)

                        mediaCodec.releaseOutputBuffer(outputBufferId, false)
                        if ((codecBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            endOfStream = true
                        }
                    } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Subsequent data will conform to new format.
                        mediaFormat = mediaCodec.outputFormat

                        audioTrackId = mediaMuxer.addTrack(mediaFormat)
                        mediaMuxer.start()
                    }
                } catch (e: Exception) {
                    endOfStream = true
                    canRecord = false
                }
            }

            // Each shutdown step has its own try, so that a failing stop does not skip the steps
            // after it.
            try {
                mediaCodec.stop()
            } catch (e: Exception) {
            }
            try {
                mediaMuxer.stop()
            } catch (e: Exception) {
            }
            try {
                mediaCodec.release()
                mediaMuxer.release()
            } catch (e: Exception) {
            }

        }).start()

    }

    fun stopRecord() {
        // Clearing hasDataToEncode makes the encoder flag its next block as end-of-stream;
        // clearing canRecord ends the capture loop.
        hasDataToEncode = false
        canRecord = false
        stopRecordTime = System.currentTimeMillis()
    }

    /**
     * Gives wall-clock seconds from capture start to stopRecord; for example, 2500 ms gives 2.5.
     */
    fun getDurationInSeconds() = (stopRecordTime - startRecordTime).toFloat() / 1000f

    private fun prepareEncoder() {
        mediaFormat = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE, sampleRate,
                channelCount)

        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)

        mediaCodec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE)
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

        codecBufferInfo = MediaCodec.BufferInfo()
        // The !! cannot fail when this is reached through startRecord, which rejects a null file
        // first.
        mediaMuxer = MediaMuxer(file!!.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    }

}
