package com.syrera.habar.base;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;

import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.syrera.habar.R;
import com.syrera.habar.events.ConnectStateChanged;
import com.syrera.habar.services.CallService;
import com.syrera.habar.utils.NetworkConnectivityManager;
import com.syrera.habar.utils.SharedPrefsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A screen that needs the chat service. Once created it logs the stored QuickBlox user into chat
 * through CallService and reports the outcome to onSessionCreated: true at once when already
 * logged in, false at once without a stored user or a network. While started it is registered on
 * EventBus, and a returning network logs in again when the session was lost.
 */
public abstract class SessionChatBaseActivity extends BaseActivity {

    /**
     * CallService answers through the PendingIntent with this code and the "login_result" extra.
     */
    private static final int REQUEST_CHAT_LOGIN = 1002;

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
            onSessionCreated(data.getBooleanExtra("login_result", false));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectStateChanged(ConnectStateChanged event) {
        if (event.isConnected() && !isConnected()) {
            createSession();
        }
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
