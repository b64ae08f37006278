// Stand-in for QuickBlox's AppRTCAudioManager: call audio routing, handed on to android.media.AudioManager; a wired
// headset is noticed through the ACTION_HEADSET_PLUG broadcast.
package com.quickblox.videochat.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class AppRTCAudioManager {
    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
    }

    public interface OnAudioManagerStateListener {
        void onAudioChangedState(AudioDevice device);
    }

    public interface OnWiredHeadsetStateListener {
        void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final OnAudioManagerStateListener stateListener;
    private OnWiredHeadsetStateListener headsetListener;
    private AudioDevice defaultDevice = AudioDevice.EARPIECE;
    private AudioDevice selectedDevice;
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            setAudioDevice(plugged ? AudioDevice.WIRED_HEADSET : defaultDevice);
            if (headsetListener != null) headsetListener.onWiredHeadsetStateChanged(plugged, intent.getIntExtra("microphone", 0) == 1);
        }
    };

    private AppRTCAudioManager(Context context, OnAudioManagerStateListener stateListener) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.stateListener = stateListener;
    }

    public static AppRTCAudioManager create(Context context, OnAudioManagerStateListener stateListener) {
        return new AppRTCAudioManager(context, stateListener);
    }

    public void setDefaultAudioDevice(AudioDevice device) {
        defaultDevice = device;
    }

    public void setOnWiredHeadsetStateListener(OnWiredHeadsetStateListener listener) {
        headsetListener = listener;
    }

    public void init() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setAudioDevice(audioManager.isWiredHeadsetOn() ? AudioDevice.WIRED_HEADSET : defaultDevice);
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedDevice;
    }

    public void setAudioDevice(AudioDevice device) {
        selectedDevice = device;
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        stateListener.onAudioChangedState(device);
    }

    public void close() {
        context.unregisterReceiver(headsetReceiver);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
