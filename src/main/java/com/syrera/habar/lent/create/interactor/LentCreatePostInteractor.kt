/*
 * Uploads post attachments and creates or updates posts through LentService.lentApi, exposing each
 * call as an rx Single. For images and videos a thumbnail file is built first, and the upload is
 * sent only once that Single emits, with the thumbnail as an extra part. Post creation and update
 * send the same LentCreateModel shape.
 */
package com.syrera.habar.lent.create.interactor

import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.syrera.habar.lent.base.model.FileIdModel
import com.syrera.habar.lent.base.model.LentCreateModel
import com.syrera.habar.lent.base.model.NewsIdModel
import com.syrera.habar.rest.services.LentService
import com.syrera.habar.utils.BitmapUtils
import com.syrera.habar.utils.extensions.toFile
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import rx.Single
import java.io.File
import kotlin.math.roundToInt

class LentCreatePostInteractor {

    val api: LentService.LentApi = LentService.lentApi

    companion object {
        val TAG = "#HABAR ${LentCreatePostInteractor::class.java.simpleName}"

        const val THUMB_MAX_PX = 400

        enum class LentAttachmentTypes(val type: String) {
            IMAGE("image"),
            VIDEO("video")
        }
    }

    /**
     * Title and type travel as plain-text parts and the file under form field "file". A type other
     * than the two enum values skips the thumbnail step, and an error while building a thumbnail
     * fails the returned Single before any request is made.
     */
    fun uploadFile(file: File, title: String, type: String): Single<FileIdModel> {
        val titlePart = RequestBody.create(MediaType.parse("text/plain"), title)
        val typePart = RequestBody.create(MediaType.parse("text/plain"), type)

        val fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val filePart = MultipartBody.Part.createFormData("file", file.name, fileBody)

        val thumbTransform = when (type) {
            LentAttachmentTypes.IMAGE.type -> createBitmapFromImage(file)
            LentAttachmentTypes.VIDEO.type -> createBitmapFromVideo(file)
            else -> null
        }

        // Images and videos are uploaded together with a generated thumbnail
        return if (thumbTransform != null) {
            thumbTransform.flatMap { thumbFile ->
                val thumbReqBody = RequestBody.create(MediaType.parse("multipart/form-data"), thumbFile)
                // The thumbnail part reuses the generated file's name with a thumb_ prefix; for a
                // video with no thumbnail this is the original video file.
                val thumbImage = MultipartBody.Part.createFormData("thumbnail", "thumb_${thumbFile.name}", thumbReqBody)
                api.uploadFile(filePart, titlePart, typePart, thumbImage).toSingle()
            }
        } else {
            api.uploadFile(filePart, titlePart, typePart).toSingle()
        }
    }

    fun removeUploadedFile(idFile: Int): Single<ResponseBody> = api.removeUploadedFile(FileIdModel(idFile)).toSingle()

    fun createPost(text: String, fileIds: Set<Int>, tags: List<String>, previewFileId: Int?): Single<NewsIdModel> {
        // The title is always the fixed string "Title" and the third model field is always null;
        // updatePost sends the same values.
        return api.createPost(LentCreateModel("Title", text, null, fileIds, previewFileId, tags)).toSingle()
    }

    fun updatePost(idPost: Int, text: String, fileIds: Set<Int>, tags: List<String>, previewFileId: Int?): Single<NewsIdModel> {
        return api.updatePost("newsline/$idPost", LentCreateModel("Title", text, null, fileIds, previewFileId, tags)).toSingle()
    }

    private fun createBitmapFromImage(file: File): Single<File> {
        return Single.fromCallable {
            val filePath = file.path
            val bitmapOptions = BitmapFactory.Options()
            // With inJustDecodeBounds set, this decode only fills in width and height without
            // building a bitmap, so the full decode happens once below.
            bitmapOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, bitmapOptions)
            val picHeight = bitmapOptions.outHeight
            val picWidth = bitmapOptions.outWidth
            // Scale so that the longer side becomes THUMB_MAX_PX
            val desiredScale = if (picHeight > picWidth) picHeight / THUMB_MAX_PX.toFloat() else picWidth / THUMB_MAX_PX.toFloat()
            val bitmap = BitmapFactory.decodeFile(filePath)
            val thumbnail = ThumbnailUtils.extractThumbnail(bitmap,
                    (picWidth / desiredScale).roundToInt(), (picHeight / desiredScale).roundToInt())
            val finalBitmap = BitmapUtils.modifyOrientation(thumbnail, filePath)
            return@fromCallable finalBitmap.toFile()
        }
    }

    private fun createBitmapFromVideo(file: File): Single<File> {
        return Single.fromCallable {
            val thumb = ThumbnailUtils.createVideoThumbnail(file.path, MediaStore.Video.Thumbnails.MINI_KIND)
            // Falls back to the original file when no thumbnail could be made
            if (thumb != null) {
                val imageFile = thumb.toFile()
                return@fromCallable imageFile ?: file
            } else {
                return@fromCallable file
            }
        }
    }

}
