/*
 * Lists the downloadable Koran audio variants in a RecyclerView, one row per variant, and runs
 * each row's download, pause, stop, retry and unzip cycle. The adapter keeps the variant list and
 * the checked variant id read from Prefs, and reports checks and finished loads to the presenter.
 * Each ViewHolder owns its own DownloadRequest and unzip subscription, while the download manager
 * and the composite of unzip subscriptions are shared by all rows and released when the adapter is
 * detached. A row moves from start state through stop, paused or error states to unzipping and
 * complete, with 200 ms view animations between them.
 */
package com.syrera.habar.settings.koran.view.adapter

import android.net.Uri
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.syrera.habar.R
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.settings.koran.model.KoranVariantViewModel
import com.syrera.habar.settings.koran.presenter.ISettingsKoranAudioPresenter
import com.syrera.habar.utils.FileUtils
import com.syrera.habar.utils.HabarUtils
import com.syrera.habar.utils.RxUtils
import com.syrera.habar.view.CirclePauseProgressButton
import com.pixplicity.easyprefs.library.Prefs
import com.thin.downloadmanager.DefaultRetryPolicy
import com.thin.downloadmanager.DownloadRequest
import com.thin.downloadmanager.DownloadStatusListenerV1
import com.thin.downloadmanager.ThinDownloadManager

import instruments.extensions.bindView

import org.jetbrains.anko.onClick
import org.json.JSONObject

import rx.Subscription
import rx.subscriptions.CompositeSubscription

class SettingsKoranAudioAdapter(internal val presenter: ISettingsKoranAudioPresenter) : RecyclerView.Adapter<SettingsKoranAudioAdapter.ViewHolder>(){
    companion object {
        val TAG = "#HABAR ${SettingsKoranAudioAdapter::class.java.simpleName}"

        private fun animateResetTranslation(view: View, delay : Long = 0){
            view.animate().translationX(0f).setStartDelay(delay).setDuration(200).start()
        }

        private fun animateTranslation(view: View, pixels : Float){
            view.animate().translationX(pixels).setDuration(200).start()
        }

        private fun animateShowAlpha(view: View, delay : Long = 0){
            // Only restarts the fade when the view is hidden or partly faded, so repeated calls on
            // a fully visible view do nothing and it does not flicker back to transparent.
            if(view.visibility != View.VISIBLE || view.alpha != 1f) {
                view.alpha = 0f
                view.visibility = View.VISIBLE
                view.animate().setStartDelay(delay).alpha(1.0f).setDuration(200).start()
            }
        }

        private fun animateHideAlpha(view: View, delay : Long = 0){
            // A view that is already GONE is left alone. Otherwise visibility becomes GONE only
            // when the fade ends, so the view keeps its space while fading.
            if (view.visibility == View.GONE) return
            view.animate().alpha(0f).setStartDelay(delay).setDuration(200).withEndAction({
                view.visibility = View.GONE
            }).start()
        }
    }

    /**
     * One manager shared by every row. Rows tell their downloads apart by the id each holder
     * stores in idDownload.
     */
    internal val downloadManager = ThinDownloadManager()
    internal val koranVariants = ArrayList<KoranVariantViewModel>(8)

    /**
     * Id of the checked variant, or -1 when nothing is stored yet. It is compared against each
     * item's id to decide which row is checked and expanded.
     */
    private var checkedVariant = Prefs.getInt("KEY_CHECKED_SOUND_VARIANT", -1)
    /**
     * Holds every row's unzip subscription so that onDetachedFromRecyclerView can stop them all at
     * once.
     */
    internal var unzipSubscriptions = CompositeSubscription()

    /**
     * Replaces the whole list in place, so the list object the holders read through koranVariants
     * stays the same.
     */
    fun swap(newKoranVariants: List<KoranVariantViewModel>){
        koranVariants.clear()
        koranVariants.addAll(newKoranVariants)
        notifyDataSetChanged()
    }

    /**
     * Redraws the row that was checked before and the row that is checked now. The id must be
     * re-read from Prefs between the two lookups so that the first notify hits the old row and the
     * second hits the new one.
     */
    fun refreshChecked(){
        val removedPosition = koranVariants.indexOfFirst { it.id == checkedVariant }
        notifyItemChanged(removedPosition)

        checkedVariant = Prefs.getInt("KEY_CHECKED_SOUND_VARIANT", -1)

        val addPosition = koranVariants.indexOfFirst { it.id == checkedVariant }
        notifyItemChanged(addPosition)
    }

    /**
     * Same old-row and new-row notify as refreshChecked. In between, the given variant is stored
     * with isLoaded set, so its rebind goes down the loaded branch of bind.
     */
    fun refreshLoaded(koranVariant: KoranVariantViewModel){
        val removedPosition = koranVariants.indexOfFirst { it.id == checkedVariant }
        notifyItemChanged(removedPosition)

        checkedVariant = Prefs.getInt("KEY_CHECKED_SOUND_VARIANT", -1)
        updateKoranVariant(koranVariant.copy(isLoaded = true))

        val addPosition = koranVariants.indexOfFirst { it.id == checkedVariant }
        notifyItemChanged(addPosition)
    }

    /**
     * Swaps the item with the same id at its own index, keeping list order and positions
     * unchanged, and sends no notify. An item with that id must already be in the list. Expand,
     * collapse and bind use it to record isExpanded.
     */
    private fun updateKoranVariant(newKoranVariant: KoranVariantViewModel){
        val index = koranVariants.indexOfFirst { it.id == newKoranVariant.id }
        koranVariants.removeAt(index)
        koranVariants.add(index, newKoranVariant)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_koran_audio, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return koranVariants.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(position)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Stops every queued or running download from all rows. clear() also unsubscribes every
        // unzip still in progress, and the composite can be used again afterwards.
        downloadManager.cancelAll()
        unzipSubscriptions.clear()
        Log.d(TAG, "clear compose subscription")
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private val name by bindView<TextView>(R.id.item_koran_audio_name)
        private val subname by bindView<TextView>(R.id.item_koran_audio_subname)
        private val image by bindView<ImageView>(R.id.item_koran_audio_image)
        private val isChecked by bindView<CheckBox>(R.id.item_koran_audio_is_checked)

        //load block
        //container
        internal val loadContainer by bindView<ViewGroup>(R.id.item_koran_audio_load)
        private val loadStatusContainer by bindView<ViewGroup>(R.id.item_koran_audio_load_status_container)
        private val loadStatusText by bindView<TextView>(R.id.item_koran_audio_load_status)
        private val loadProgressText by bindView<TextView>(R.id.item_koran_audio_load_progress)
        private val loadStopImg by bindView<ImageView>(R.id.item_koran_audio_load_stop_img)
        private val loadErrorImg by bindView<ImageView>(R.id.item_koran_audio_load_error_img)
        private val loadCompletedImg by bindView<ImageView>(R.id.item_koran_audio_load_complete_img)
        internal val loadProgressBtn by bindView<CirclePauseProgressButton>(R.id.item_koran_audio_load_progress_btn)

        /**
         * Variant shown by this holder. It is set in bind, and the non-null assertions in
         * collapse, expand, startLoading and unzip depend on bind having run first.
         */
        internal var koranVariant : KoranVariantViewModel? = null

        /**
         * Id of this row's running download. -1 means none, and then the progress button starts a
         * fresh download instead of querying one.
         */
        internal var idDownload : Int = -1
        internal var mRequest : DownloadRequest? = null
        internal var mUnzipSubscription : Subscription? = null

        /**
         * Holders are recycled, so the first step drops any download or unzip left over from the
         * variant this holder showed before. Clearing mRequest also makes late callbacks from that
         * old request fail the identity checks in startLoading.
         */
        fun bind(position: Int){
            koranVariant = koranVariants[position]
            idDownload = -1
            mUnzipSubscription?.unsubscribe()
            mUnzipSubscription = null
            mRequest?.cancel()
            mRequest = null

            // Only the checked variant opens on bind. Recording isExpanded here keeps the row
            // click toggle in step with what is on screen.
            if(koranVariants[position].id == checkedVariant) {
                expand()
                updateKoranVariant(koranVariants[position].copy(isExpanded = true))
            }
            else {
                collapse()
                updateKoranVariant(koranVariants[position].copy(isExpanded = false))
            }

            name.text = koranVariants[position].name
            subname.text = koranVariants[position].subname
            refreshProgressText(koranVariants[position])

            val image = koranVariants[position].image
            // A variant with no image clears any pending Glide load and the old drawable, so a
            // recycled row does not show the previous variant's picture.
            if (image != null)
                Glide.with(itemView.context).load(image).asBitmap().into(this.image)
            else {
                Glide.clear(this.image)
                this.image.setImageDrawable(null)
            }

            isChecked.isChecked = koranVariants[position].id == checkedVariant

            // A loaded variant removes the load listeners and shows the complete state with its
            // size. Any other variant is reset to NOT_STARTED at 0% with the start buttons and
            // gets fresh listeners.
            if(koranVariants[position].isLoaded) {
                loadProgressBtn.setOnClickListener(null)
                loadStopImg.setOnClickListener(null)
                loadErrorImg.setOnClickListener(null)
                loadErrorImg.visibility = View.GONE
                showCompleteStateBtns()
                refreshProgressTextCompleted(koranVariants[position].size)
            } else {
                loadProgressBtn.loadingStatus = CirclePauseProgressButton.Companion.LoadingStatus.NOT_STARTED
                loadProgressBtn.progress = 0
                loadProgressBtn.alpha = 1f
                loadCompletedImg.visibility = View.GONE
                showStartStateBtns()
                addLoadBtnsClickListeners(koranVariants[position])
            }

            // Toggles on isExpanded from the list, which expand and collapse keep updated through
            // updateKoranVariant.
            itemView.onClick {
                if (koranVariants[position].isExpanded) collapse()
                else expand()
            }

            isChecked.onClick {
                // Checking only informs the presenter. The check mark moves when refreshChecked or
                // refreshLoaded re-reads Prefs.
                presenter.onCheckVariant(koranVariants[position])
            }
        }

        private fun addLoadBtnsClickListeners(koranVariant: KoranVariantViewModel) {
            loadStopImg.onClick {
                // remove() also unsubscribes the unzip, so stopping during unzip ends it. The
                // partial zip at the request's destination is then deleted.
                mUnzipSubscription?.apply { unzipSubscriptions.remove(this) }
                mUnzipSubscription = null
                downloadManager.cancel(idDownload)
                mRequest?.destinationURI?.path?.let {
                    FileUtils.delete(it)
                    Log.d(TAG, "file $it deleted")
                    // Only a paused row is switched back to start state here. A running download
                    // that gets cancelled reports through the 1008 branch in startLoading instead,
                    // which picks paused or start state by checking whether the file still exists.
                    if(loadProgressBtn.loadingStatus == CirclePauseProgressButton.Companion.LoadingStatus.PAUSED) {
                        Log.d(TAG, "setted not started")
                        loadProgressBtn.loadingStatus = CirclePauseProgressButton.Companion.LoadingStatus.NOT_STARTED
                        showStartStateBtns()
                        refreshProgressText(koranVariant)
                    }
                }
            }
            // Retry from the error state starts a new download from the beginning, through
            // startLoading.
            loadErrorImg.onClick {
                showStopStateBtns()
                startLoading()
            }

            loadProgressBtn.onClick {
                // onDownloadFailed sets idDownload back to -1 after a pause, so pressing again
                // normally goes through startLoading. The query branch is used only while an id is
                // still stored.
                when(loadProgressBtn.loadingStatus){
                    CirclePauseProgressButton.Companion.LoadingStatus.NOT_STARTED,
                    CirclePauseProgressButton.Companion.LoadingStatus.PAUSED -> {
                        showStopStateBtns()
                        if(idDownload == -1) startLoading()
                        else downloadManager.query(idDownload)
                    }
                    CirclePauseProgressButton.Companion.LoadingStatus.RUNNING -> {
                        Log.d(TAG, "btn was paused $idDownload")
                        downloadManager.pause(idDownload)
                    }
                    else -> {}
                }
            }
        }

        internal fun refreshProgressText(koranVariant: KoranVariantViewModel){
            loadStatusText.text = itemView.context.getString(R.string.QuranLoadStateLoadText)
            // The size is divided by 1024 for the MB label, using integer division. For example, a
            // size of 51200 shows as 50 followed by the SizeMBText string.
            loadProgressText.text = "${koranVariant.size/1024} ${itemView.context.getString(R.string.SizeMBText)}"
        }

        /**
         * The status comes from downloadManager.query in the zip request's onProgress callback.
         * Any status other than the two handled here leaves the text unchanged.
         */
        internal fun refreshProgressText(status: Int, bytesDownloaded: Long, totalSize: Long){
            when(status){
                // running
                8 -> {
                    loadProgressBtn.loadingStatus = CirclePauseProgressButton.Companion.LoadingStatus.RUNNING

                    // Percent of bytes received, cut down to an Int. For example, 3145728 of
                    // 10485760 bytes gives 30. The label below uses whole megabytes, so it reads
                    // 3/10.
                    loadProgressBtn.progress = (bytesDownloaded.toFloat() / totalSize * 100).toInt()
                    val oneMBytes = 1024 * 1024L
                    val loaded = bytesDownloaded / oneMBytes
                    val total = totalSize / oneMBytes

                    loadStatusText.text = itemView.context.getString(R.string.QuranLoadStateLoadingText)
                    loadProgressText.text = "$loaded/${total.toString()} ${itemView.context.getString(R.string.SizeMBText)}"
                }
                // pending
                1 ->{
                    Log.d(TAG, "pending")
                    loadStatusText.text = itemView.context.getString(R.string.QuranLoadStateLoadingText)
                }
            }
        }

        internal fun refreshProgressTextAborted() {
            loadStatusText.text = itemView.context.getString(R.string.QuranLoadStateErrorText)
            loadProgressText.text = itemView.context.getString(R.string.QuranLoadErrorDescription)
        }

        internal fun refreshProgressTextPaused(){
            loadStatusText.text = itemView.context.getString(R.string.QuranLoadStatePauseText)
        }

        internal fun refreshProgressUnzipping(progress: Int){
            loadStatusText.text = itemView.context.getString(R.string.KoranSettingsAudioUnzip)
            // The label never goes past 99% while unzipping. The finished state is shown only from
            // doOnCompleted in unzip.
            loadProgressText.text = if (progress > 99) "99%" else "$progress%"
        }

        internal fun refreshProgressTextCompleted(totalKb: Int) {
            loadStatusText.text = itemView.context.getString(R.string.QuranLoadStateLoadedText)
            loadProgressText.text = "${totalKb/1024} ${itemView.context.getString(R.string.SizeMBText)}"
        }

        internal fun collapse() {
            // Already collapsed, so return early. This makes repeated calls harmless.
            if(loadContainer.visibility == View.GONE) return
            updateKoranVariant(koranVariant!!.copy(isExpanded = false))
            val initialHeight =  itemView.context.resources.getDimension(R.dimen.itemKoranAudioExpandedHeight)

            val anim = object : Animation(itemView.context, null) {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    // The height shrinks from the expanded dimension toward 0 but is held at least
                    // 1 px. The alpha falls at 1.5 times the animation's speed and stops at 0.02.
                    // For example, at t = 0.5 the alpha is 0.25, and it hits the 0.02 floor at
                    // about t = 0.65.
                    val height = initialHeight * (1 - interpolatedTime)
                    loadContainer.layoutParams.height = Math.max(height.toInt(), 1)
                    loadContainer.alpha = Math.max(1 - interpolatedTime * 1.5f, 0.02f)
                    loadContainer.requestLayout()
                }

                override fun willChangeBounds(): Boolean {
                    return true
                }
            }

            anim.duration = 200
            anim.setAnimationListener(object : Animation.AnimationListener{
                override fun onAnimationRepeat(p0: Animation?) {}
                override fun onAnimationStart(p0: Animation?) {}
                // The view is hidden only after the last frame, because the animation needs the
                // container to stay laid out while it shrinks.
                override fun onAnimationEnd(p0: Animation?) {loadContainer.visibility = View.GONE}
            })
            loadContainer.startAnimation(anim)
        }

        internal fun expand() {
            // Already expanded, so return early. Otherwise the container starts at 1 px and is
            // made visible before the animation, so the first frame does not jump to full height.
            if(loadContainer.visibility == View.VISIBLE) return
            loadContainer.layoutParams.height = 1
            loadContainer.requestLayout()
            loadContainer.visibility = View.VISIBLE
            val initialHeight =  itemView.context.resources.getDimension(R.dimen.itemKoranAudioExpandedHeight)

            val anim = object : Animation(itemView.context, null) {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    val height = initialHeight * interpolatedTime
                    loadContainer.layoutParams.height = Math.max(height.toInt(), 1)
                    // The alpha stays at the 0.02 floor until about t = 0.46, then rises to 1 at t
                    // = 1. For example, at t = 0.75 it is 0.55. The height grows linearly to the
                    // expanded dimension and stays there.
                    loadContainer.alpha = Math.max(interpolatedTime * 1.8f - 0.8f, 0.02f)
                    loadContainer.requestLayout()
                }

                override fun willChangeBounds(): Boolean {
                    return true
                }
            }
            anim.duration = 200
            loadContainer.startAnimation(anim)
            updateKoranVariant(koranVariant!!.copy(isExpanded = true))
        }

        /**
         * Running or paused state: the status text and the progress button slide 56 dp along X,
         * and the stop image fades in 100 ms later.
         */
        internal fun showStopStateBtns(){
            loadErrorImg.visibility = View.GONE
            loadStatusContainer.visibility = View.VISIBLE
            animateShowAlpha(loadProgressBtn)
            val resources = itemView.context.resources
            animateTranslation(loadStatusContainer, HabarUtils.dpToPixels(56f, resources))
            animateTranslation(loadProgressBtn, HabarUtils.dpToPixels(56f, resources))
            animateShowAlpha(loadStopImg, 100)
        }

        /**
         * The progress and stop controls fade out while the status text slides back, and the
         * completed image fades in after 100 ms.
         */
        internal fun showCompleteStateBtns(){
            animateHideAlpha(loadProgressBtn)
            animateHideAlpha(loadStopImg)
            animateResetTranslation(loadStatusContainer, 100)
            animateShowAlpha(loadCompletedImg, 100)
        }

        private fun showUnzipStateBtns(){
            animateHideAlpha(loadProgressBtn)
            animateHideAlpha(loadStopImg)
            // During unzip, the status text moves 64 dp the other way, into the space freed by the
            // hidden buttons.
            animateTranslation(loadStatusContainer, -HabarUtils.dpToPixels(64f, itemView.context.resources))
        }

        /**
         * Both translations go back to 0. The stop image is hidden at once, with no fade, so only
         * the retry image is left.
         */
        internal fun showErrorStateBtns(){
            Log.d(TAG, "error state")
            animateResetTranslation(loadStatusContainer, 100)
            animateHideAlpha(loadProgressBtn)
            animateResetTranslation(loadProgressBtn)
            loadStopImg.visibility = View.GONE
            loadErrorImg.visibility = View.VISIBLE
        }

        /**
         * The progress button is made visible directly, without a fade, and slides back to 0. Any
         * stop or retry image fades out.
         */
        internal fun showStartStateBtns(){
            Log.d(TAG, "start state")
            loadProgressBtn.visibility = View.VISIBLE
            animateResetTranslation(loadProgressBtn, 100)
            animateResetTranslation(loadStatusContainer, 100)
            animateHideAlpha(loadStopImg)
            animateHideAlpha(loadErrorImg)
        }

        internal fun startLoading() {
            // The zip is fetched from the variant's href plus /sounds.zip. The variant's audio
            // directory is deleted before anything is queued.
            val zipUrl = "${koranVariant!!.href}/sounds.zip"
            Log.d(TAG, "loading $zipUrl")
            FileUtils.deleteKoranAudioDir(koranVariant!!.name)

            val zipFileUri = Uri.parse(FileUtils.getKoranAudioZipFile(koranVariant!!.name).path)
            val indexFileUri = Uri.parse(FileUtils.getKoranAudioIndexFile(koranVariant!!.name).path)

            // Starts at -1 so the first progress callback always passes the 200 ms throttle.
            var lastProgressUpdateTime = -1L

            // The index.json download runs next to the zip with its own listener. Its success or
            // failure is only logged and does not change the row.
            downloadManager.add(DownloadRequest(Uri.parse("${koranVariant!!.href}/index.json"))
                    .setRetryPolicy(DefaultRetryPolicy())
                    .setDestinationURI(indexFileUri).setStatusListener(object : DownloadStatusListenerV1 {
                        override fun onDownloadComplete(downloadRequest: DownloadRequest?) {
                            Log.d(TAG, "index download complete")
                        }

                        override fun onDownloadFailed(downloadRequest: DownloadRequest?, errorCode: Int, errorMessage: String?) {
                            Log.d(TAG, "index download failure $errorCode - $errorMessage")
                        }

                        override fun onProgress(downloadRequest: DownloadRequest?, totalBytes: Long, downloadedBytes: Long, progress: Int) {}
                    }))

            // Only the zip request is resumable and kept in mRequest. The stop button, the failure
            // checks and the stored idDownload all refer to this request.
            mRequest = DownloadRequest(Uri.parse(zipUrl))
                    .setRetryPolicy(DefaultRetryPolicy())
                    .setDestinationURI(zipFileUri).setDownloadResumable(true)
                    .setStatusListener(object : DownloadStatusListenerV1 {
                        override fun onDownloadComplete(downloadRequest: DownloadRequest) {
                            Log.d(TAG, "download complete")
                            unzip()
                        }

                        override fun onDownloadFailed(downloadRequest: DownloadRequest, errorCode: Int, errorMessage: String) {
                            Log.d(TAG, "download failed $errorCode - $errorMessage")
                            // Callbacks from a request this holder no longer owns, after a rebind
                            // or a new start, are ignored so they cannot change another variant's
                            // row.
                            if (downloadRequest !== mRequest) return
                            idDownload = -1

                            when(errorCode){
                                // Taken, as the log says, to mean the variant is already fully on
                                // disk, so the row goes straight to unzipping.
                                416 -> {
                                    Log.d(TAG, "416 error, unzipping already loaded variant")
                                    unzip()
                                }
                                // download cancelled
                                1008 -> {
                                    // The check runs after 200 ms and again confirms the request
                                    // is still current. If a partial file remains, the row becomes
                                    // paused. If the file is gone, as after the stop button
                                    // deletes it, the row goes back to start state.
                                    Handler().postDelayed({
                                        if (downloadRequest !== mRequest) return@postDelayed
                                        if(FileUtils.isExists(downloadRequest.destinationURI.path)){
                                            loadProgressBtn.loadingStatus = CirclePauseProgressButton.Companion.LoadingStatus.PAUSED
                                            refreshProgressTextPaused()
                                        } else {
                                            refreshProgressText(koranVariant!!)
                                            loadProgressBtn.loadingStatus = CirclePauseProgressButton.Companion.LoadingStatus.NOT_STARTED
                                            showStartStateBtns()
                                        }
                                    }, 200)
                                }
                                else -> {
                                    refreshProgressTextAborted()
                                    loadProgressBtn.loadingStatus = CirclePauseProgressButton.Companion.LoadingStatus.FAILED
                                    showErrorStateBtns()
                                }
                            }
                        }

                        override fun onProgress(downloadRequest: DownloadRequest, totalBytes: Long, downloadedBytes: Long, progress: Int) {
                            val time = System.currentTimeMillis()
                            // The UI updates at most once every 200 ms, however often the manager
                            // reports progress.
                            if(time > lastProgressUpdateTime + 200){
                                val status = downloadManager.query(downloadRequest.downloadId)
                                refreshProgressText(status, downloadedBytes, totalBytes)
                                lastProgressUpdateTime = time
                            }
                        }
                    })

            downloadManager.add(mRequest)
            // The id is read after add() and stored so that pause, query, cancel and unzip can
            // address this download.
            idDownload = mRequest!!.downloadId
        }

        fun unzip() {
            // The download has already finished or been rejected with 416 when unzip starts.
            // Cancelling by id clears it from the manager, and COMPLETED stops the progress button
            // from reacting to clicks.
            downloadManager.cancel(idDownload)
            loadProgressBtn.loadingStatus = CirclePauseProgressButton.Companion.LoadingStatus.COMPLETED
            showUnzipStateBtns()

            // A new unzip replaces any earlier one, which is unsubscribed and dropped from the
            // shared composite first.
            mUnzipSubscription?.apply {
                unsubscribe()
                unzipSubscriptions.remove(this)
            }

            mUnzipSubscription = FileUtils
                    .unzipKoranAudio(koranVariant!!.name)
                    .compose(RxUtils.applySchedulers())
                    .doOnCompleted {
                        Log.d(TAG, "download unziped")
                        val eventParams = JSONObject()
                        eventParams.put("Вариант", koranVariant!!.name)
                        AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.KORAN_LOAD_AUDIO.eventName, eventParams)
                        showCompleteStateBtns()
                        refreshProgressTextCompleted(koranVariant!!.size)
                        presenter.onLoadedVariant(koranVariant!!)
                    }.subscribe({ i ->
                        loadProgressBtn.progress = Math.min(i, 99)
                        refreshProgressUnzipping(i)
                    }, { e ->
                        showStopStateBtns()
                        startLoading()
                        Log.e(TAG, e.message , e)
                    })

            // Kept in the adapter-wide composite so that detaching the adapter also stops this
            // unzip.
            unzipSubscriptions.add(mUnzipSubscription!!)
        }
    }
}
