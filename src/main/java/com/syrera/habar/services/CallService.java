/*
 * Runs chat login and video-call setup inside an Android service that is driven by start intents.
 * The static start helpers and logout(Context) put an integer command (1 or 2), the user, an
 * optional PendingIntent and a root flag into extras. onStartCommand copies these into fields and
 * then dispatches on the command. After a successful login, a ping-failure listener is registered,
 * incoming WebRTC signaling is wired into QBRTCClient, and the result goes back through the
 * PendingIntent. Logout, or removal of the task, destroys the RTC client, logs the chat out and
 * stops the service.
 */
package com.syrera.habar.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.syrera.habar.chat.MessageStatusEventListener;
import com.syrera.habar.utils.qb.ChatPingAlarmManager;
import com.syrera.habar.utils.qb.SettingsUtil;
import com.syrera.habar.utils.qb.WebRtcSessionManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBMessageStatusesManager;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCConfig;

public class CallService extends Service {

    private static final String TAG = "#HABAR " + CallService.class.getSimpleName();

    private QBChatService chatService;
    private QBRTCClient rtcClient;

    /**
     * These fields persist across starts. parseIntentExtras overwrites them only when the intent
     * carries extras, so a start without extras repeats the previous command with the previous
     * user.
     */
    private int currentCommand;
    /**
     * Receives the login result. When it is null, sendResultToActivity notifies nobody.
     */
    private PendingIntent pendingIntent;
    private QBUser currentUser;
    /**
     * Passed on to WebRtcSessionManager when the RTC client is set up after login.
     */
    private boolean isRoot;

    /**
     * Builds the login intent (command 1). The extra keys must match the ones read in
     * parseIntentExtras. With a null PendingIntent, the result is never reported back.
     */
    public static void start(Context context, QBUser qbUser, PendingIntent intent, boolean isRoot) {
        Intent intentTologin = new Intent(context, CallService.class);
        intentTologin.putExtra("command_for_service", 1);
        intentTologin.putExtra("qb_user", qbUser);
        intentTologin.putExtra("pending_Intent", intent);
        intentTologin.putExtra("is_root", isRoot);
        context.startService(intentTologin);
    }

    /**
     * Starts login with no result callback and isRoot false, so the caller learns nothing of
     * success or failure.
     */
    public static void start(Context context, QBUser qbUser) {
        start(context, qbUser, null, false);
    }

    public static void start(Context context, QBUser qbUser, boolean isRoot) {
        start(context, qbUser, null, isRoot);
    }

    /**
     * Only logs here. Chat and RTC teardown happen in destroyRtcClientAndChat, which is reached
     * from logout or task removal.
     */
    @Override
    public void onDestroy() {
        Log.v(TAG, "Service onDestroy()");
        super.onDestroy();
    }

    /**
     * This service is started only, never bound. Returning null refuses any binding.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "Service onBind()");
        return null;
    }

    /**
     * Removing the app's task logs out and stops the service, the same as an explicit logout
     * command.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.v(TAG, "Service onTaskRemoved()");
        super.onTaskRemoved(rootIntent);
        destroyRtcClientAndChat();
    }

    @Override
    public void onCreate() {
        // The chat service is configured once, when the service is created. Later start commands
        // reuse the same chatService.
        super.onCreate();
        createChatService();
        Log.v(TAG, "Service onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Service started");
        parseIntentExtras(intent);
        startSuitableActions();

        // START_REDELIVER_INTENT makes the system restart a killed service with its last intent,
        // so a pending login or logout command is replayed.
        return START_REDELIVER_INTENT;
    }

    /**
     * Missing extras fall back to command 0 (which does nothing) and isRoot false. A null intent
     * leaves all fields unchanged.
     */
    private void parseIntentExtras(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            currentCommand = intent.getIntExtra("command_for_service", 0);
            pendingIntent = intent.getParcelableExtra("pending_Intent");
            currentUser = (QBUser) intent.getSerializableExtra("qb_user");
            isRoot = intent.getBooleanExtra("is_root", false);
        }
    }

    private void startSuitableActions() {
        // 1 - login, 2 - logout
        if (currentCommand == 1) {
            startLoginToChat();
        } else if (currentCommand == 2) {
            logout();
        }
    }

    /**
     * Debug mode and an auto-presence interval of 60 are set before getInstance, so they apply to
     * the shared chat instance. The null check stops repeated calls from redoing this.
     */
    private void createChatService() {
        if (chatService == null) {
            QBChatService.setDebugEnabled(true);
            QBChatService.setDefaultAutoSendPresenceInterval(60);

            chatService = QBChatService.getInstance();
        }
    }

    /**
     * If the user is already logged in, success is reported at once, and the ping and RTC setup in
     * startActionsOnSuccessLogin do not run again.
     */
    private void startLoginToChat() {
        if (!chatService.isLoggedIn()) {
            loginToChat(currentUser);
        } else {
            sendResultToActivity(true, null);
        }
    }

    private void loginToChat(final QBUser qbUser) {
        chatService.login(qbUser, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser userFromRest, Bundle bundle) {
                startActionsOnSuccessLogin();
                QBMessageStatusesManager qbMessageStatusesManager = QBChatService.getInstance().getMessageStatusesManager();
                // A listener is added only when the list exists and is empty, so logging in again
                // in the same process does not stack duplicate MessageStatusEventListeners.
                if (qbMessageStatusesManager != null && qbMessageStatusesManager.getMessageStatusListeners() != null && qbMessageStatusesManager.getMessageStatusListeners().isEmpty()) {
                    qbMessageStatusesManager.addMessageStatusListener(new MessageStatusEventListener());
                }

            }

            @Override
            public void onError(QBResponseException e) {
                Log.v(TAG, "login onError " + e.getMessage());
                // Falls back to fixed text so the receiver never gets a null message when login
                // fails.
                sendResultToActivity(false, e.getMessage() == null ? "Login error" : e.getMessage());
            }
        });
    }

    /**
     * Success is reported only after the ping and RTC setup have run.
     */
    private void startActionsOnSuccessLogin() {
        initPingListener();
        initQBRTCClient();

        sendResultToActivity(true, null);
    }

    private void initPingListener() {
        ChatPingAlarmManager.INSTANCE.onCreate();
        // A failed ping is only logged. No reconnect or logout is triggered here.
        ChatPingAlarmManager.INSTANCE.setPingFailedListener(() -> {
            Log.v(TAG, "Ping chat server failed");
        });
    }

    private void initQBRTCClient() {
        rtcClient = QBRTCClient.getInstance(getApplicationContext());

        if (chatService.getVideoChatWebRTCSignalingManager() != null) {
            chatService.getVideoChatWebRTCSignalingManager()
                    .addSignalingManagerListener((signaling, createdLocally) -> {
                        // Only signaling channels created remotely are handed to rtcClient.
                        // Locally created ones are skipped.
                        if (!createdLocally) {
                            rtcClient.addSignaling(signaling);
                        }
                    });
        }

        QBRTCConfig.setDebugEnabled(true);
        SettingsUtil.INSTANCE.configRTCTimers(CallService.this);
        WebRtcSessionManager.INSTANCE.setRoot(isRoot);
        rtcClient.addSessionCallbacksListener(WebRtcSessionManager.INSTANCE.getSessionManager());
        // Runs last, after the timers, the root flag and the session listener are in place.
        rtcClient.prepareToProcessCalls();
    }

    /**
     * Sends the extras login_result and login_error_message through the PendingIntent with result
     * code 1002. If the PendingIntent was cancelled, this is only logged.
     */
    private void sendResultToActivity(boolean isSuccess, String errorMessage) {
        if (pendingIntent != null) {
            try {
                Intent intent = new Intent();
                intent.putExtra("login_result", isSuccess);
                intent.putExtra("login_error_message", errorMessage);

                pendingIntent.send(CallService.this, 1002, intent);
            } catch (PendingIntent.CanceledException e) {
                String errorText = e.getMessage();
                Log.v(TAG, errorText != null ? errorText : "Error sending result to activity");
            }
        }
    }

    /**
     * Sends command 2 with no user or PendingIntent. Because this intent has extras, parsing
     * resets pendingIntent and currentUser to null and isRoot to false.
     */
    public static void logout(Context context) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra("command_for_service", 2);
        context.startService(intent);
    }

    private void logout() {
        destroyRtcClientAndChat();
    }

    /**
     * Safe to call when login never finished: rtcClient and chatService are null-checked, and the
     * ping manager is stopped either way.
     */
    private void destroyRtcClientAndChat() {
        if (rtcClient != null) {
            rtcClient.destroy();
        }

        ChatPingAlarmManager.INSTANCE.onDestroy();

        if (chatService != null) {
            // The chat is destroyed in both callback branches, so a failed logout still releases
            // it.
            chatService.logout(new QBEntityCallback<Void>() {
                                   @Override
                                   public void onSuccess(Void aVoid, Bundle bundle) {
                                       chatService.destroy();
                                   }

                                   @Override
                                   public void onError(QBResponseException e) {
                                       Log.v(TAG, "logout onError " + e.getMessage());
                                       chatService.destroy();
                                   }
                               }
            );
        }

        // Called right away, without waiting for the asynchronous logout callback.
        stopSelf();
    }
}
