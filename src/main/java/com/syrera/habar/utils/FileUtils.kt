/*
 * Groups file helpers for zip extraction, Koran audio storage paths, byte writing, copying and
 * media directory lookup. Extraction writes each regular zip entry beside the archive, passing
 * every target through resolveZipEntry, and then deletes the archive. Koran audio lives under the
 * app's files dir in koran/audio/<nameVariant>/, which holds sounds.zip, index.json and per-ayat
 * mp3 files. unzipKoranAudio extracts sounds.zip in place with progress, and every path is rebuilt
 * from HabarApp.getInstance() on each call.
 */
package com.syrera.habar.utils

import android.content.Context
import android.util.Log
import com.syrera.habar.HabarApp
import com.syrera.habar.database.repositories.SuraRepository
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

object FileUtils {
    val TAG: String = "#HABAR " + FileUtils::class.java.simpleName

    /**
     * These are the keys getMediaDirByType accepts; the MEDIA_*_DIR values below are relative
     * paths.
     */
    const val imagesTypeKey = "IMAGES"
    const val audioTypeKey = "AUDIO"
    const val videoTypeKey = "VIDEO"
    const val documentsTypeKey = "DOCUMENTS"

    const val MEDIA_IMAGES_DIR = "HabarMessenger/media/images"
    const val MEDIA_DOCUMENTS_DIR = "HabarMessenger/media/documents"
    const val MEDIA_AUDIO_DIR = "HabarMessenger/media/audio"
    const val MEDIA_VIDEO_DIR = "HabarMessenger/media/video"

    /**
     * Extracts synchronously into the directory holding zipFile, using bufferSize for both the
     * read buffer and the output buffer. Any IOException, including one from resolveZipEntry,
     * stops extraction, leaves files already written in place and keeps the archive.
     */
    @Throws(IOException::class)
    fun unzip(zipFile: File,
              bufferSize: Int = 32*1024)
    {
        val zipInputStream = ZipInputStream(FileInputStream(zipFile))
        try {
        var entry = zipInputStream.nextEntry
        while (entry != null) {
            if (entry.name.indexOf("__MACOSX") < 0 && !entry.isDirectory) {
                val buffStream = BufferedOutputStream(
                    FileOutputStream(resolveZipEntry(zipFile.absolutePath.substring(0, zipFile.absolutePath.lastIndexOf("/") + 1), entry.name)),
                    bufferSize)
                val buff = ByteArray(bufferSize)
                var size : Int = zipInputStream.read(buff)
                while (size != -1) {
                    buffStream.write(buff, 0, size)
                    size = zipInputStream.read(buff)
                }
                zipInputStream.closeEntry()
                buffStream.close()
            }
            entry = zipInputStream.nextEntry
        }
        } finally {
            zipInputStream.close()
        }
        zipFile.delete()
    }

    /**
     * Does the same extraction as unzip, but runs on subscription and reports percentages.
     * Progress is emitted after the 1st regular entry, then the 31st, 61st and so on. debounce
     * passes a value on only after 200 ms with no newer one and delivers it on the Android main
     * thread. Any exception outside the per-entry FileNotFoundException handling reaches the
     * subscriber through onError.
     */
    fun unzipWithProgress(zipFile: File,
                            bufferSize: Int = 32*1024): Observable<Int>
    {
        return Observable.create<Int> {
            subscriber ->
            try {
                var percent = 0
                val zipFileSize = zipFile.length()
                val zipInputStream = ZipInputStream(FileInputStream(zipFile))
                try {
                var entry = zipInputStream.nextEntry
                val destDir = zipFile.absolutePath.substring(0, zipFile.absolutePath.lastIndexOf("/") + 1)
                val buff = ByteArray(bufferSize)
                var totalSize = 0L
                var counter = 0
                // Checking isUnsubscribed stops extraction between entries. After an early stop,
                // onCompleted is not sent and the archive is not deleted.
                while (entry != null && !subscriber.isUnsubscribed) {
                    if (entry.name.indexOf("__MACOSX") < 0 && !entry.isDirectory) {
                        try {
                            // resolveZipEntry throws a plain IOException for a path outside
                            // destDir, which the catch below does not take, so it ends the whole
                            // extraction with onError.
                            val buffStream = BufferedOutputStream(
                                FileOutputStream(resolveZipEntry(destDir, entry.name)),
                                bufferSize
                            )
                            var size: Int = zipInputStream.read(buff)
                            while (size != -1) {
                                totalSize += size
                                buffStream.write(buff, 0, size)
                                size = zipInputStream.read(buff)
                            }
                            buffStream.close()
                        }
                        catch (e: FileNotFoundException) {
                            // A target that cannot be opened is only logged; the entry is skipped
                            // and extraction continues with the next one.
                            Log.e("#HABAR ", e.message, e)
                        }
                        finally {
                            zipInputStream.closeEntry()
                            entry = zipInputStream.nextEntry

                        }

                        // progress is reported every 30 entries
                        if (counter % 30 == 0) {
                            // totalSize counts bytes read from entries and is compared with the
                            // archive length: 3 MB read from a 10 MB zip gives
                            // 100*3145728/10485760 = 30. Multiplying by 100 before dividing keeps
                            // partial progress from truncating to 0.
                            percent = (100L * totalSize / zipFileSize).toInt()
                            subscriber.onNext(percent)
                        }
                        counter++
                    }
                    else {
                        entry = zipInputStream.nextEntry
                    }
                }
                Log.d("#HABAR ", "before on completed")

                // Completion and archive deletion happen only if the subscriber is still
                // listening.
                if (!subscriber.isUnsubscribed) {
                    subscriber.onCompleted()
                    zipFile.delete()
                }

                subscriber.unsubscribe()
                } finally {
                    zipInputStream.close()
                }
            }
            catch (e: Exception) {
                subscriber.onError(e)
            }
        }
            .debounce(200, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
    }

    @Throws(IOException::class)
    private fun resolveZipEntry(destDir: String, entryName: String): File
    {
        // Joins destDir and entryName, then compares canonical paths with a trailing separator.
        // This rejects "../x", and also a sibling such as "/data/dirX" checked against
        // "/data/dir/", by throwing IOException.
        val target = File(destDir + entryName)
        val basePath = File(destDir).canonicalPath + File.separator
        if (!target.canonicalPath.startsWith(basePath)) {
            throw IOException("Zip entry is outside of the target dir: $entryName")
        }
        return target
    }

    fun getSuresDir(): File
    {
        // Context.getDir creates the private directory named SuraRepository.IMG_PACKAGE if it is
        // missing.
        val dir = HabarApp.getInstance().getDir(SuraRepository.IMG_PACKAGE, Context.MODE_PRIVATE)
        return dir
    }

    private fun getKoranAudioDir(): File
    {
        val dir = File(HabarApp.getInstance().filesDir, KORAN_AUDIO_DIR)
        // mkdirs runs on each call, so the path helpers below can rely on koran/audio existing,
        // though not on its nameVariant subfolder.
        dir.mkdirs()
        return dir
    }

    private const val KORAN_AUDIO_DIR = "koran/audio"
    private fun getKoranAudioDirPath(): String
    {
        return getKoranAudioDir().absolutePath + "/"
    }

    @Throws(IOException::class)
    fun writeBytesInFile(file: File, bytes: ByteArray)
    {
        // Parent directories come from the path up to the last '/'. createNewFile does nothing if
        // the file exists, and FileOutputStream then overwrites its contents.
        File(file.absolutePath.substring(0, file.absolutePath.lastIndexOf('/') + 1)).mkdirs()
        file.createNewFile()
        val fout = FileOutputStream(file)
        try {
            fout.write(bytes)
        } finally {
            fout.close()
        }
    }

    fun getKoranAudioFile(nameVariant: String, suraIndex: Int, ayatIndex: Int): File
    {
        return File(getKoranAudioDirPath() + nameVariant + "/" + getAudioName(suraIndex, ayatIndex))
    }

    fun getKoranAudioZipFile(nameVariant: String): File
    {
        return File(getKoranAudioDirPath() + nameVariant + "/sounds.zip")
    }

    fun getKoranAudioIndexFile(nameVariant: String): File
    {
        return File(getKoranAudioDirPath() + nameVariant + "/index.json")
    }

    fun getAudioName(suraIndex: Int, ayatIndex: Int): String
    {
        // Zero-pads both indices to three digits: sura 2, ayat 15 gives "002015.mp3".
        return "%03d%03d.mp3".format(suraIndex, ayatIndex)
    }

    fun deleteKoranAudioDir(nameVariant: String)
    {
        val dir = File(getKoranAudioDirPath() + nameVariant + "/")
        // listFiles returns null when the directory is missing, and then nothing happens. Only
        // names containing ".mp3" are deleted, which leaves sounds.zip, index.json and the
        // directory itself.
        val files = dir.listFiles()

        files?.let {
            for (f in it) {
                if (f.name.indexOf(".mp3") >= 0) {
                    f.delete()
                }
            }
        }
    }

    fun unzipKoranAudio(nameVariant: String): Observable<Int>
    {
        val zipFile = File(getKoranAudioDirPath() + nameVariant + "/sounds.zip")
        // Uses a 512 KB buffer. unzipWithProgress deletes the zip only after a full run while
        // still subscribed.
        return unzipWithProgress(zipFile, 512*1024)
    }

    fun getRootDir(): File {
        val appDir = HabarApp.getInstance().getFilesDir()
        return appDir
    }

    fun delete(path: String) {
        File(path).delete()
    }

    @Throws(IOException::class)
    fun copy(source: File, target: File) {
        var tryFileStream: FileInputStream? = null
        var tryFileOutStream: FileOutputStream? = null
        try {
            tryFileStream = FileInputStream(source)
            tryFileOutStream = FileOutputStream(target)
            val buffer = ByteArray(1024)
            var length = tryFileStream.read(buffer)
            while (length > 0) {
                tryFileOutStream!!.write(buffer, 0, length)
                length = tryFileStream.read(buffer)
            }
        } catch (e: Exception) {
            // copy errors are ignored; streams are closed below
        } finally {
            tryFileStream?.close()
            tryFileOutStream?.flush()
            tryFileOutStream?.close()
        }
    }

    fun isExists(path: String): Boolean {
        return File(path).exists()
    }

    fun getMediaDirByType(typeKey: String): String {
        // Unknown keys fall back to the documents directory, the same as documentsTypeKey.
        return when(typeKey) {
            imagesTypeKey -> MEDIA_IMAGES_DIR
            audioTypeKey -> MEDIA_AUDIO_DIR
            videoTypeKey -> MEDIA_VIDEO_DIR
            documentsTypeKey -> MEDIA_DOCUMENTS_DIR
            else -> MEDIA_DOCUMENTS_DIR
        }
    }
}
