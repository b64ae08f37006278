package com.syrera.habar.base;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;

import com.evernote.android.job.JobRequest;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.syrera.habar.R;
import com.syrera.habar.chat.ChatActivity;
import com.syrera.habar.chat.managers.DialogsManager;
import com.syrera.habar.database.ChatHelper;
import com.syrera.habar.database.Contact;
import com.syrera.habar.database.UserHelper;
import com.syrera.habar.database.UserModel;
import com.syrera.habar.events.ConnectStateChanged;
import com.syrera.habar.services.CallService;
import com.syrera.habar.services.chatjob.SendMessagesJob;
import com.syrera.habar.utils.NetworkConnectivityManager;
import com.syrera.habar.utils.SharedPrefsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen that needs the chat service. Once created it logs the stored QuickBlox user into chat
 * through CallService and reports the outcome to onSessionCreated: true at once when already
 * logged in, false at once without a stored user or a network. While started it is registered on
 * EventBus, and a returning network logs in again when the session was lost; a session made
 * again, or still there when the network returns, sends the messages left pending.
 */
public abstract class SessionChatBaseActivity extends BaseActivity {

    /**
     * CallService answers through the PendingIntent with this code and the "login_result" extra.
     */
    private static final int REQUEST_CHAT_LOGIN = 1002;
    /**
     * The request code of SelectUsersActivity when a screen or one of its fragments starts a new
     * group; the picked people become a group chat, which then opens.
     */
    private static final int REQUEST_NEW_GROUP = 174;

    public abstract void onSessionCreated(boolean success);

    /**
     * Runs once the subclass's onCreate and onStart are done, so onSessionCreated finds its views,
     * action bar and fragments ready.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        createSession();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHAT_LOGIN && data != null) {
            if (data.getBooleanExtra("login_result", false)) sendPendingMessages();
            onSessionCreated(data.getBooleanExtra("login_result", false));
        } else if ((requestCode & 0xffff) == REQUEST_NEW_GROUP && resultCode == RESULT_OK && data != null) {
            createGroup(data);
        }
    }

    /**
     * Creates the group of the picked contacts and users with the name and avatar of the result,
     * tells its members through a system message, stores it and opens its chat. People that
     * cannot be resolved to a stored user are left out.
     */
    private void createGroup(Intent data) {
        List<QBUser> users = new ArrayList<>();
        List<Contact> contacts = data.getParcelableArrayListExtra("KEY_CONTACTS");
        List<UserModel> models = data.getParcelableArrayListExtra("KEY_USERS");
        for (Contact contact : contacts != null ? contacts : new ArrayList<Contact>()) {
            QBUser user = UserHelper.INSTANCE.getUserById(contact.getQbUserId());
            if (user != null) users.add(user);
        }
        for (UserModel model : models != null ? models : new ArrayList<UserModel>()) {
            QBUser user = UserHelper.INSTANCE.getUserById(model.getId());
            if (user != null) users.add(user);
        }
        ChatHelper.INSTANCE.createDialogWithSelectedUsers(users, new QBEntityCallback<QBChatDialog>() {
            @Override
            public void onSuccess(QBChatDialog dialog, Bundle bundle) {
                DialogsManager.Companion.getInstance().sendSystemMessageAboutCreatingDialog(
                        QBChatService.getInstance().getSystemMessagesManager(), dialog);
                ChatHelper.INSTANCE.saveDialog(dialog).subscribe(chat -> ChatActivity.Companion.start(
                        SessionChatBaseActivity.this, dialog.getDialogId(), chat, false), Throwable::printStackTrace);
            }

            @Override
            public void onError(QBResponseException e) {
                showErrorSnackbar(R.string.Errors, e, null);
            }
        }, data.getStringExtra("dialog_name"), data.getStringExtra("dialog_avatar_url"));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectStateChanged(ConnectStateChanged event) {
        if (event.isConnected() && !isConnected()) {
            createSession();
        } else if (event.isConnected()) {
            sendPendingMessages();
        }
    }

    /**
     * Sends the texts written while offline, once the chat session is there again: SendMessagesJob
     * without a message id sends every pending message.
     */
    private static void sendPendingMessages() {
        new JobRequest.Builder(SendMessagesJob.Companion.getTAG()).startNow().build().schedule();
    }

    /**
     * Whether this user is logged in to the chat service.
     */
    public boolean isConnected() {
        return QBChatService.getInstance().isLoggedIn();
    }

    private void createSession() {
        QBUser user = SharedPrefsHelper.getInstance().getQbUser();
        if (isConnected()) {
            onSessionCreated(true);
        } else if (user == null || !NetworkConnectivityManager.isConnected()) {
            onSessionCreated(false);
        } else {
            PendingIntent result = createPendingResult(REQUEST_CHAT_LOGIN, new Intent(), 0);
            CallService.start(this, user, result, false);
        }
    }

    /**
     * Shows the message of resId (none for 0) followed by the error's message; with a listener
     * the snackbar stays until its retry action is tapped.
     */
    public Snackbar showErrorSnackbar(@StringRes int resId, @Nullable Throwable e,
                                      @Nullable View.OnClickListener clickListener) {
        String message = resId != 0 ? getString(resId) : "";
        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
            message = message.isEmpty() ? e.getMessage() : message + ": " + e.getMessage();
        }
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message,
                clickListener != null ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        if (clickListener != null) {
            snackbar.setAction(R.string.DlgRetry, clickListener);
        }
        snackbar.show();
        return snackbar;
    }
}
