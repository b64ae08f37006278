/*
 * Shows the user's chat dialogs in a list and lets them open, delete, mute, unmute or clear them.
 * The presenter made in init loads and changes the data and reports back through the
 * IHabarDialogView methods, which push it into DialogsAdapter. Incoming chat and system messages
 * go from QuickBlox listeners to DialogsManager, while local broadcasts and EventBus events
 * trigger reloads; each is registered and removed in a matching pair of lifecycle callbacks. Long
 * clicks start an action mode for multi-selection, and the cached mute list decides which mute
 * action its menu offers.
 */
package com.syrera.habar.chat.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.syrera.habar.MutePeriod
import com.syrera.habar.MuteSettingsDialog
import com.syrera.habar.R
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.base.mvp.view.PresenterFragment
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.chat.SelectUsersActivity
import com.syrera.habar.chat.adapter.DialogsAdapter
import com.syrera.habar.chat.adapter.OnDialogListener
import com.syrera.habar.chat.gcm.GooglePlayServicesHelper
import com.syrera.habar.chat.interactors.DialogInteractor
import com.syrera.habar.chat.interactors.DialogInteractorImpl
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.chat.presenter.HabarDialogPresenter
import com.syrera.habar.chat.presenter.IHabarDialogPresenter
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.MuteModel
import com.syrera.habar.database.repositories.DialogRepositoryImpl
import com.syrera.habar.database.repositories.MessageRepositoryImpl
import com.syrera.habar.database.repositories.MuteRepository
import com.syrera.habar.database.repositories.MuteRepositoryImpl
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.events.OpenChatEvent
import com.syrera.habar.events.UpdateDialogEvent
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.utils.BadTimestampUtils
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.ntp.RxSntpClient
import com.syrera.habar.utils.qb.QbChatDialogMessageListenerImp
import com.syrera.habar.utils.qb.QbDialogUtils
import com.syrera.habar.utils.qb.QbSessionStateCallback
import com.syrera.habar.utils.qb.VerboseQbChatConnectionListener
import com.syrera.habar.utils.ui.DialogUtils
import com.quickblox.auth.session.QBSessionManager
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBIncomingMessagesManager
import com.quickblox.chat.QBSystemMessagesManager
import com.quickblox.chat.exception.QBChatException
import com.quickblox.chat.listeners.QBChatDialogMessageListener
import com.quickblox.chat.listeners.QBSystemMessageListener
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.request.QBRequestGetBuilder

import java.util.Date

import kotlinx.android.synthetic.main.fragment_dialogs.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Observable

/**
 * Serves as the presenter's view, as the adapter's click listener and as the session callback, so
 * all three paths end in the same methods of this fragment.
 */
class HabarDialogFragment : PresenterFragment<IHabarDialogPresenter>(), QbSessionStateCallback, OnDialogListener, IHabarDialogView {
    private var dialogsAdapter: DialogsAdapter? = null
    private var pushBroadcastReceiver: BroadcastReceiver? = null
    private var muteBroadcastReceiver: MuteBroadcastReceiver? = null
    private var allDialogsMessagesListener: QBChatDialogMessageListener? = null
    private var systemMessagesListener: SystemMessagesListener? = null
    private var googlePlayServicesHelper: GooglePlayServicesHelper? = null
    private var actionMode: ActionMode? = null
    private var actionModeCallback: ActionMode.Callback? = null
    /**
     * A separate MuteRepositoryImpl from the one inside dialogInteractor; onStart uses it only to
     * clear expired mutes.
     */
    private val muteRepository: MuteRepository = MuteRepositoryImpl()
    /**
     * Set by showOrHideMuteActionModeIcon from the current selection and read by the mute action,
     * so the menu icon and the action taken always agree.
     */
    private var muteMode = MuteMode.SWITCH_ON
    internal val dialogInteractor: DialogInteractor = DialogInteractorImpl(DialogRepositoryImpl(), MuteRepositoryImpl(), MessageRepositoryImpl())

    /**
     * Local copy of the muted chats. updateMuteList replaces it as a whole, and it is used only to
     * decide the state of the mute icon.
     */
    private var muteList: MutableCollection<MuteModel> = ArrayList()
    /**
     * Progress dialog for a clear request; it is shown by the clean action and dismissed in
     * clearDialogsMessages.
     */
    private var mCleanDialog: MaterialDialog? = null

    /**
     * Its skip is reset to 0 before each reload that a push or a manual refresh triggers.
     */
    private val requestBuilder: QBRequestGetBuilder by lazy {  QBRequestGetBuilder() }
    /**
     * Lazy, so QBChatService is not touched until listeners are first registered or removed.
     */
    private val systemMessagesManager: QBSystemMessagesManager by lazy {  QBChatService.getInstance().systemMessagesManager }
    private val incomingMessagesManager: QBIncomingMessagesManager by lazy {  QBChatService.getInstance().incomingMessagesManager }
    private val dialogsManager: DialogsManager by lazy {  DialogsManager.getInstance() }

    /**
     * Kept after a bad-timestamp error so that onStart can close it once the device clock reads
     * correctly again.
     */
    private var mIncorrectTimeDialog: MaterialDialog? = null
    /**
     * Added to ChatHelper once, because the null check holds across stop/start cycles; onDestroy
     * removes it.
     */
    private var connectionListener: VerboseQbChatConnectionListener? = null

    private enum class MuteMode {
        SWITCH_ON, SWITCH_OFF
    }

    companion object {
        val TAG = "#HABAR ${HabarDialogFragment::class.java.simpleName}"

        fun newInstance(): HabarDialogFragment {
            return HabarDialogFragment()
        }
    }

    init {
        // Created at construction so the presenter exists before any lifecycle callback or
        // listener can call it.
        presenter = HabarDialogPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dialogs, container, false)
    }

    /**
     * initUI must run here, after the layout is inflated, because it reaches the synthetic view
     * properties. The message listeners are created early only when the host activity is already
     * connected.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
        googlePlayServicesHelper = GooglePlayServicesHelper()
        pushBroadcastReceiver = PushBroadcastReceiver()
        actionModeCallback = ActionModeCallBack()
        muteBroadcastReceiver = MuteBroadcastReceiver()
        if((activity as SessionChatBaseActivity).isConnected()) {
            allDialogsMessagesListener = AllDialogsMessageListener()
            systemMessagesListener = SystemMessagesListener()
        }
        onSessionCreated((activity as SessionChatBaseActivity).isConnected())
    }

    /**
     * Reloads dialogs, starts EventBus delivery and refreshes mute state on every start, including
     * returns from other screens.
     */
    override fun onStart() {
        super.onStart()
        presenter.loadDialogs()
        // EventBus throws if the same subscriber registers twice, so the check covers starts that
        // follow earlier ones.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if((activity as SessionChatBaseActivity).isConnected()) {
            // onViewCreated has already registered the listeners on a first start, so removing
            // them before adding them again keeps the same listener from being added twice.
            unregisterQbChatListeners()
            registerQbChatListeners()
        }

        // Only when the wrong-time dialog is still visible, the SNTP time is fetched and the
        // dialog is closed as soon as that time no longer counts as bad.
        if (mIncorrectTimeDialog != null && mIncorrectTimeDialog!!.isShowing) {
            RxSntpClient.getSntpTime()
                    .subscribe ({ aLong ->
                        if (!BadTimestampUtils.isTimeBad(aLong)) {
                            mIncorrectTimeDialog?.dismiss()
                            mIncorrectTimeDialog = null
                        }
                    }, { throwable -> Log.e(TAG, throwable.message) })
        }
        if (connectionListener == null) {
            connectionListener = VerboseQbChatConnectionListener().also { ChatHelper.addConnectionListener(it) }
        }
        updateMuteList()

        // Any exception raised while reading the session or building the chain is caught and
        // ignored, so onStart always finishes.
        try {
            if (QBSessionManager.getInstance().sessionParameters != null) { //if user login
                // Example: with mutes ending at 10:00, 11:00 and 15:00 and a clock reading 12:00,
                // the first two pass the filter and go on as one list.
                val token = QBSessionManager.getInstance().token
                // expired mutes are switched off remotely and then removed locally
                muteRepository.getAll()
                        .flatMap { Observable.from(it) }
                        .filter { it.endTime.before(Date()) }
                        .toList()
                        .flatMap { muteRepository.remoteSetMuteMode(it, token, 1) }
                        .flatMap { muteRepository.remove(it).toObservable() }
                        .applySchedulers()
                        .subscribe({ updateMuteList() }, { throwable -> Log.e(TAG, throwable.message) })
            }
        } catch (e: Exception) {}
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the register in onStart, so events are handled only while the fragment is
        // started.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Play services are checked on every resume. The two local receivers listen on the
     * "new-push-event" and "muteSettingsChanged" actions only while resumed and are removed again
     * in onPause.
     */
    override fun onResume() {
        super.onResume()
        googlePlayServicesHelper?.checkPlayServicesAvailable(activity)
        activity?.apply {
            pushBroadcastReceiver?.apply {
                LocalBroadcastManager.getInstance(activity!!)
                        .registerReceiver(this, IntentFilter("new-push-event"))
            }
            muteBroadcastReceiver?.apply {
                LocalBroadcastManager.getInstance(activity!!)
                        .registerReceiver(this, IntentFilter("muteSettingsChanged"))
            }
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.apply {
            pushBroadcastReceiver?.apply {
                LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(this) }
            muteBroadcastReceiver?.apply {
                LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(this) }
        }
    }

    /**
     * Ends the connection-listener and chat-listener registrations made during the fragment's
     * life.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        connectionListener?.let { ChatHelper.removeConnectionListener(it) }
        // Chat listeners are removed whenever they were registered, whatever the connection state.
        if(allDialogsMessagesListener != null) {
            unregisterQbChatListeners()
        }
    }

    /**
     * IHabarDialogView implementation
     */
    override fun refreshDialogs(newList: ArrayList<DialogsAdapter.ChatViewModel>) {
        // Hides the loading indicator and shows the empty-state layout exactly when the new list
        // has no items.
        progress_dialogs.visibility = View.GONE
        dialogsAdapter?.setData(newList)
        if (newList.isEmpty()) {
            layout_chat_empty.visibility = View.VISIBLE
        } else {
            layout_chat_empty.visibility = View.GONE
        }
    }

    override fun removeDialogs(dialogIds: List<String>) {
        // Only ever shows the empty-state layout, since removing items cannot make an empty list
        // non-empty; a missing adapter counts as empty.
        dialogsAdapter?.removeDialogs(dialogIds)
        val data = dialogsAdapter?.data
        if (data == null || data.isEmpty()) {
            layout_chat_empty.visibility = View.VISIBLE
        }
    }

    override fun newMessageReceived(message: MessageModel) {
        // The as? cast skips the tab update when the host is not HomeActivity.
        dialogsAdapter?.newMessageReceived(message)
        (activity as? HomeActivity)?.updateChatTab()
    }

    override fun messageUpdated(message: MessageModel) {
        dialogsAdapter?.messageUpdated(message)
    }

    override fun clearDialogsMessages(dialogIds: List<String>) {
        // Closes the progress dialog that the clean action opened before the adapter drops those
        // messages.
        mCleanDialog?.dismiss()
        mCleanDialog = null
        dialogsAdapter?.clearDialogsMessages(dialogIds)
    }

    override fun loadingDialogsError(e: Throwable) {
        // A bad-timestamp error keeps its dialog in mIncorrectTimeDialog so onStart can dismiss it
        // later; any other error becomes a short network toast.
        progress_dialogs.visibility = View.GONE
        if (BadTimestampUtils.isBadTimestampError(e)) {
            mIncorrectTimeDialog = BadTimestampUtils.getBadTimestampDialog(activity as AppCompatActivity)
            mIncorrectTimeDialog!!.show()
        } else {
            Toaster.shortToast(R.string.NetNotReachableError)
        }
    }

    override fun initViews() {}

    override fun finishActionMode() {
        // Finishing the mode runs onDestroyActionMode, which clears the selection.
        actionMode?.finish()
    }

    override fun onSessionCreated(success: Boolean) {
        // A failed session registers nothing; registerQbChatListeners creates any listener that
        // onViewCreated skipped.
        if (success) {
            registerQbChatListeners()
        }
    }

    /**
     * EventBus subscribe
     * */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateDialogEvent(event: UpdateDialogEvent) {
        Log.d(TAG, "load dialogs eventbus UpdateDialogEvent")
        // Runs on the main thread and reloads the whole list.
        presenter.loadDialogs()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAutoOpenChatEvent(event: OpenChatEvent) {
        Log.i(TAG, "Subscribe onAutoOpenChatEvent")
        // Requires the host to be HomeActivity because of the hard cast. The chat opens only if
        // ChatHelper finds it locally; otherwise the pager moves but nothing opens.
        activity?.apply {
            (activity as HomeActivity).moveViewPagerToChat()
            val chatById = ChatHelper.getChatById(event.chatId)
            if (chatById != null) {
                ChatActivity.start(this, this@HabarDialogFragment, event.chatId, chatById)
            }
        }
    }

    override fun onClickDialog(dialog: ChatModel, position: Int) {
        // Requires initUI to have set the adapter. While any item is selected, a tap toggles
        // selection instead of opening the chat.
        val selectedItemsCount = dialogsAdapter?.selectedItemsCount ?:
                throw NullPointerException()
        if (selectedItemsCount > 0) {
            toggleSelection(position)
            return
        }
        activity?.apply {
            ChatActivity.start(this, this@HabarDialogFragment, dialog.chatId, dialog)
        }
    }

    override fun onLongClick(dialog: ChatModel, position: Int) {
        // A long click is how selection mode starts, because toggleSelection opens the action
        // mode.
        toggleSelection(position)
    }

    fun closeActionMode() {
        actionMode?.finish()
    }

    fun updateDialogsList() {
        // Skipped when offline, so the list keeps its last loaded data.
        if ((activity as SessionChatBaseActivity).isConnected()) {
            requestBuilder.skip = 0
            presenter.loadDialogs()
        }
    }

    fun updateMuteList() {
        // Replaces the cached mute list and pushes the same models to the adapter, so icon
        // decisions and row badges come from one result.
        dialogInteractor.getAllMuteChats()
                .applySchedulers()
                .subscribe { muteModels: List<MuteModel> ->
                    muteList.apply {
                        clear()
                        addAll(muteModels)
                    }
                    dialogsAdapter?.updateMuteItems(muteModels)
                }
    }

    private fun initUI() {
        // The adapter is created only while attached to an activity. The new-group button starts
        // user selection for a result that is returned to this fragment.
        list_dialogs_chats.layoutManager = LinearLayoutManager(context)
        list_dialogs_chats.setHasFixedSize(true)
        activity?.apply {
            dialogsAdapter = DialogsAdapter(this@HabarDialogFragment, this@HabarDialogFragment)
            list_dialogs_chats.adapter = dialogsAdapter
            dialogsNewGroup.setOnClickListener { SelectUsersActivity.startForResult(this@apply, this@HabarDialogFragment, 174) }
        }
    }

    private fun registerQbChatListeners() {
        // Creates either listener if the session appeared after onViewCreated, which had skipped
        // them while disconnected.
        if (allDialogsMessagesListener == null) {
            allDialogsMessagesListener = AllDialogsMessageListener()
        }
        incomingMessagesManager.addDialogMessageListener(allDialogsMessagesListener)
        systemMessagesManager.addSystemMessageListener(systemMessagesListener ?: SystemMessagesListener().also { systemMessagesListener = it })
    }

    private fun unregisterQbChatListeners() {
        incomingMessagesManager.removeDialogMessageListrener(allDialogsMessagesListener)
        systemMessagesManager.removeSystemMessageListener(systemMessagesListener)
    }

    private fun joinForGetUpdates() {
        // Uses only the first local chat and does nothing when there are none. On a successful
        // join it leaves straight away; failures are shown as a toast and logged to Crashlytics.
        ChatHelper.getChats().firstOrNull()?.let {
            ChatHelper.getDialogById(it.chatId).subscribe({
                dialog: QBChatDialog ->
                ChatHelper.join(dialog, object : QBEntityCallback<Void> {
                    override fun onSuccess(p0: Void?, p1: Bundle?) {
                        ChatHelper.leaveChatDialog(dialog)
                    }

                    override fun onError(e: QBResponseException?) {
                        Toaster.shortToast(e?.message)
                        Crashlytics.logException(e)
                    }
                })
            },{ e ->
                Toaster.shortToast(e.message)
                Crashlytics.logException(e)
            })
        }
    }

    private fun toggleSelection(position: Int) {
        // The first selection starts the support action mode with the shared callback.
        if (actionMode == null) {
            actionMode = (activity as AppCompatActivity).startSupportActionMode(actionModeCallback as ActionMode.Callback)
        }
        dialogsAdapter?.toggleSelection(position)
        val selectedItemsCount = dialogsAdapter?.selectedItemsCount
        // Example: selecting two rows sets the title to "2". Deselecting both makes the count 0,
        // which finishes the mode, and onDestroyActionMode then resets actionMode so the next
        // selection starts a new one.
        if (selectedItemsCount == null || selectedItemsCount != 0) {
            actionMode?.apply {
                title = selectedItemsCount.toString()
                invalidate()
            }
        } else {
            actionMode?.finish()
        }
        showOrHideMuteActionModeIcon()
    }

    private fun showOrHideMuteActionModeIcon() {
        val selectedItems = dialogsAdapter?.selectedItems ?: ArrayList()
        val muteItem = actionMode?.menu?.findItem(R.id.action_mute)

        // A chat counts as muted when muteList holds an entry with its chatId.
        val allChatInMuteMode = selectedItems.all { item ->  muteList.firstOrNull {
            it.chatId == item.dialogModel.chatId } != null }
        val allChatsNotInMute = selectedItems.all { item -> muteList.firstOrNull {
            it.chatId == item.dialogModel.chatId } == null }

        // Example: with three rows selected and two of them muted, neither check holds and the
        // mute item is hidden. With nothing selected, all() is true for both checks, so the first
        // branch wins and sets SWITCH_OFF.
        if (allChatInMuteMode) {
            muteItem?.icon = resources.getDrawable(R.drawable.ic_mute_off)
            muteItem?.isVisible = true
            muteMode = MuteMode.SWITCH_OFF
        } else if (allChatsNotInMute) {
            muteItem?.icon = resources.getDrawable(R.drawable.ic_mute)
            muteItem?.isVisible = true
            muteMode = MuteMode.SWITCH_ON
        } else {
            muteItem?.isVisible = false
        }
    }

    /**
     * Broadcasts
     * */
    private inner class PushBroadcastReceiver : BroadcastReceiver() {
        /**
         * A push may carry new messages or dialogs, so the list reloads from the first page.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "push broadcastReceiver, loadDialogs")
            requestBuilder.skip = 0
            presenter.loadDialogs()
        }
    }

    private inner class MuteBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Mute settings changed elsewhere, so the cache and the adapter's mute badges are
            // refreshed.
            updateMuteList()
        }
    }

    private inner class SystemMessagesListener : QBSystemMessageListener {
        override fun processMessage(qbChatMessage: QBChatMessage?) {
            // Null messages are dropped, and processError ignores errors.
            qbChatMessage?.apply { dialogsManager.onSystemMessageReceived(this) }
        }
        override fun processError(e: QBChatException?, qbChatMessage: QBChatMessage?) {}
    }

    private inner class AllDialogsMessageListener : QbChatDialogMessageListenerImp(){
        override fun processMessage(dialogId: String?, qbChatMessage: QBChatMessage?, senderId: Int?) {
            // Messages sent by the current user are skipped. This requires SharedPrefsHelper to
            // hold a user, since the !! throws otherwise.
            if (senderId != SharedPrefsHelper.getInstance().qbUser!!.id && dialogId != null && qbChatMessage != null) {
                dialogsManager.onGlobalMessageReceived(dialogId, qbChatMessage)
            }
        }
    }

    inner class ActionModeCallBack : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Returning true lets the mode start with the inflated delete, mute and clean items.
            mode?.menuInflater?.inflate(R.menu.menu_chat_action_mode, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Returning false reports that the menu was not changed here; the mute icon is updated
            // directly in showOrHideMuteActionModeIcon.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            // Returns false for every item. The delete and clean branches leave the mode open,
            // while the mute branches finish it only after their call succeeds.
            when (item?.itemId) {
                R.id.action_delete -> {
                    // The selection is read at click time, so the confirmation deletes exactly the
                    // chats that were listed in its message.
                    val selectedItems = dialogsAdapter?.selectedItems ?: ArrayList()
                    val list = selectedItems.map { it.dialogModel }
                    activity?.apply {
                        MaterialDialog.Builder(activity!!)
                                .content(getDialogString(list))
                                .positiveText(R.string.DialogOk)
                                .negativeText(R.string.ButtonCancel)
                                .onPositive { _, _ -> presenter.removeDialogs(list) }
                                .show()
                    }
                }
                R.id.action_mute -> {
                    val selectedItems = dialogsAdapter?.selectedItems ?: ArrayList()
                    val list = selectedItems.map { it.dialogModel }
                    // The chosen period defaults to eight hours in the dialog. doOnCompleted sits
                    // upstream of the subscriber, so the mute cache reloads before the analytics
                    // call, the end of the mode and the dialog reload.
                    if (muteMode == MuteMode.SWITCH_ON) {
                        MuteSettingsDialog
                                .newInstance(MutePeriod.EIGHT_HOURS)
                                .apply {
                                    setOnOkButtonClickListener(object : MuteSettingsDialog.OnOkButtonClickListener {
                                        override fun onOkButtonClick(period: MutePeriod) {
                                            val completable = dialogInteractor.switchOnMute(list, period)
                                                    .doOnCompleted { updateMuteList() }
                                            completable.applySchedulers()
                                                    .subscribe({
                                                        AnalyticsService.logMuteChats(list, true)
                                                        mode?.finish()
                                                        presenter.loadDialogs()
                                                    }) { Toaster.shortToast(R.string.Errors) }
                                        }
                                    })
                                }.show(fragmentManager, "muteDialog")
                    } else {
                        // Unmuting asks for no period and follows the same order of steps as
                        // muting.
                        val completable = dialogInteractor.switchOffMute(list).doOnCompleted { updateMuteList() }
                        completable.applySchedulers()
                                .subscribe({
                                    AnalyticsService.logMuteChats(list, false)
                                    mode?.finish()
                                    presenter.loadDialogs()
                                }) { Toaster.shortToast(R.string.Errors) }
                    }
                }
                R.id.action_clean -> {
                    val selectedItems = dialogsAdapter?.selectedItems ?: ArrayList()
                    val list = selectedItems.map { it.dialogModel }
                    // Any earlier clean dialog is closed first so that only one is ever tracked.
                    // The progress dialog is shown before presenter.clearDialogs, which ends in
                    // clearDialogsMessages.
                    mCleanDialog?.dismiss()
                    mCleanDialog = DialogUtils.createChatCleanDialog(activity)
                    mCleanDialog!!.show()
                    Log.d(TAG, "action clean")
                    AnalyticsService.logClearingChats(list)
                    presenter.clearDialogs(list)
                }
            }
            return false
        }

        private fun getDialogString(chats: List<ChatModel>): String {
            var dialogString: String
            val countChosenDialogs = chats.size
            var stringChats = ""
            val wordChats = resources.getStringArray(R.array.chat_words)

            when {
                // One chat gets a message with its name. More than one gets a count and a plural
                // word, and zero gives an empty string.
                countChosenDialogs == 1 -> {
                    val dialogName = QbDialogUtils.getDialogName(chats[0])
                    dialogString = "${resources.getString(R.string.DeleteChatWith)} $dialogName"
                }
                countChosenDialogs > 1 -> {

                    // picks the plural form of the word for the given count
                    val count = countChosenDialogs % 100
                    // Uses the last two digits of the count: 21 and 101 give wordChats[0]; 12 and
                    // 115 give wordChats[2]; 3 and 24 give wordChats[1]; 5, 20 and 30 give
                    // wordChats[2].
                    stringChats =
                            if (count % 10 == 1 && count != 11) {
                                wordChats[0]
                            } else if (count in 11..19) {
                                wordChats[2]
                            } else {
                                val i = count % 10
                                if (i in 2..4) {
                                    wordChats[1]
                                } else {
                                    wordChats[2]
                                }
                            }
                    dialogString = resources.getString(R.string.ButtonDeleteChat)
                    dialogString = "$dialogString $countChosenDialogs $stringChats"
                }
                else -> dialogString = ""
            }
            return dialogString
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            // Clearing the selection and nulling actionMode lets the next toggleSelection start a
            // new mode.
            dialogsAdapter?.clearSelections()
            actionMode = null
        }
    }
}
