/*
 * Shows notification sound settings for three kinds: private messages, group messages and calls.
 * Each switch is saved to SharedPrefsHelper under its own key and controls whether that kind's
 * sound picker button is shown. initViews loads the switches (on by default) and the names of
 * saved sounds. A picker button opens the system ringtone picker with the saved choice
 * preselected. onActivityResult then stores the picked URI as a string and shows its name without
 * the file extension.
 */
package com.syrera.habar.settings;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.syrera.habar.BaseFragment;
import com.syrera.habar.R;
import com.syrera.habar.utils.SharedPrefsHelper;
import com.syrera.habar.utils.StorageUtils;
import com.kyleduo.switchbutton.SwitchButton;

public class SettingsNotificationsFragment
        extends BaseFragment<SettingsNotificationsFragment.SettingsChatCallbackListener>{

    /**
     * Distinct request codes (5, 6, 7) let onActivityResult route each picker result to its own
     * preference key and label.
     */
    private static final int NOTIFICATION_SIGNAL_REQUEST_ID = 5;
    private static final int GROUP_NOTIFICATION_SIGNAL_REQUEST_ID = 6;
    private static final int CALL_NOTIFICATION_SIGNAL_REQUEST_ID = 7;

    @BindView(R.id.settings_notification_message_signal_name)
    TextView messageSignalName;
    @BindView(R.id.settings_notification_groupmessage_signal_name)
    TextView groupSignalName;
    @BindView(R.id.settings_notification_call_signal_name)
    TextView callSignalName;
    @BindView(R.id.settings_notification_message_signal_btn)
    View messageSignalBtn;
    @BindView(R.id.settings_notification_groupmessage_signal_btn)
    View groupMessageSignalBtn;
    @BindView(R.id.settings_notification_calls_signal_btn)
    View callsSignalBtn;
    @BindView(R.id.settings_notification_message_switch)
    SwitchButton messageAudioSwitch;
    @BindView(R.id.settings_notification_groupmessage_switch)
    SwitchButton groupMessageAudioSwitch;
    @BindView(R.id.settings_notification_calls_switch)
    SwitchButton callAudioSwitch;


    /**
     * Used to create new fragment's instance
     */
    public static SettingsNotificationsFragment newInstance() {
        SettingsNotificationsFragment fragment = new SettingsNotificationsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * A picker button is GONE, not INVISIBLE, while its sound is off, so it takes no space in the
     * layout.
     */
    private void updateViews(){
        messageSignalBtn.setVisibility(messageAudioSwitch.isChecked()?View.VISIBLE:View.GONE);
        groupMessageSignalBtn.setVisibility(groupMessageAudioSwitch.isChecked()?View.VISIBLE:View.GONE);
        callsSignalBtn.setVisibility(callAudioSwitch.isChecked()?View.VISIBLE:View.GONE);
    }

    /**
     * Saves the switch state under message_audio_enabled, then refreshes button visibility. The
     * two handlers below do the same with group_audio_enabled and call_audio_enabled.
     */
    @OnClick(R.id.settings_notification_message_switch)
    public void onMessageSwitch(View v){
        SharedPrefsHelper.getInstance().save("message_audio_enabled", messageAudioSwitch.isChecked());
        updateViews();
    }
    @OnClick(R.id.settings_notification_groupmessage_switch)
    public void onGroupMessageSwitch(View v){
        SharedPrefsHelper.getInstance().save("group_audio_enabled", groupMessageAudioSwitch.isChecked());
        updateViews();
    }
    @OnClick(R.id.settings_notification_calls_switch)
    public void onCallSwitch(View v){
        SharedPrefsHelper.getInstance().save("call_audio_enabled", callAudioSwitch.isChecked());
        updateViews();
    }

    /**
     * Limits the picker to notification sounds. A saved ringtone_message URI preselects the
     * current sound; otherwise an explicit null Uri extra is passed.
     */
    @OnClick(R.id.settings_notification_message_signal_btn)
    public void onNotificationSignalClick() {

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Выберите звук сообщения");
        if (SharedPrefsHelper.getInstance().has("ringtone_message")){
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,  Uri.parse((String)SharedPrefsHelper.getInstance().get("ringtone_message")));
        } else {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        }
        startActivityForResult(intent, NOTIFICATION_SIGNAL_REQUEST_ID);
    }
    /**
     * Uses the same title as the message picker, but the result is stored under ringtone_group
     * through request code 6.
     */
    @OnClick(R.id.settings_notification_groupmessage_signal_btn)
    public void onGroupNotificationSignalClick() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Выберите звук сообщения");
        if (SharedPrefsHelper.getInstance().has("ringtone_group")){
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,  Uri.parse((String)SharedPrefsHelper.getInstance().get("ringtone_group")));
        } else {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        }
        startActivityForResult(intent, GROUP_NOTIFICATION_SIGNAL_REQUEST_ID);
    }

    /**
     * Uses TYPE_RINGTONE, so call sounds come from the ringtone list rather than notification
     * sounds. The result is stored under ringtone_call.
     */
    @OnClick(R.id.settings_notification_calls_signal_btn)
    public void onCallsNotificationSignalClick() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Выберите звук звонка");
        if (SharedPrefsHelper.getInstance().has("ringtone_call")){
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,  Uri.parse((String)SharedPrefsHelper.getInstance().get("ringtone_call")));
        } else {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        }
        startActivityForResult(intent, CALL_NOTIFICATION_SIGNAL_REQUEST_ID);
    }

    /**
     * Missing switch keys default to true, so sounds stay on until the user turns them off.
     * updateViews runs last so button visibility matches the loaded switches.
     */
    @Override
    protected void initViews() {
        messageAudioSwitch.setChecked((Boolean) SharedPrefsHelper.getInstance().get("message_audio_enabled", true));
        groupMessageAudioSwitch.setChecked((Boolean) SharedPrefsHelper.getInstance().get("group_audio_enabled", true));
        callAudioSwitch.setChecked((Boolean) SharedPrefsHelper.getInstance().get("call_audio_enabled", true));
        setTextView("ringtone_message",messageSignalName);
        setTextView("ringtone_group",groupSignalName);
        setTextView("ringtone_call",callSignalName);
        updateViews();
    }

    /**
     * If no URI is saved under the key, the label keeps the text it has from the layout.
     */
    private void setTextView(String key, TextView rv){
        if (SharedPrefsHelper.getInstance().has(key)){
            Uri uri = Uri.parse((String)SharedPrefsHelper.getInstance().get(key));
            if (uri != null) {
                rv.setText(StorageUtils.stripFileExtension(StorageUtils.getFileName(getActivity(), uri)));
            }
        }
    }

    /**
     * The three checks are independent. A picker closed without RESULT_OK, or a null picked URI,
     * leaves the saved value and the label unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == NOTIFICATION_SIGNAL_REQUEST_ID) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                SharedPrefsHelper.getInstance().save("ringtone_message",uri.toString());
                String displayName = StorageUtils.stripFileExtension(StorageUtils.getFileName(getActivity(), uri));
                messageSignalName.setText(displayName);
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == GROUP_NOTIFICATION_SIGNAL_REQUEST_ID) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                SharedPrefsHelper.getInstance().save("ringtone_group",uri.toString());
                String displayName = StorageUtils.stripFileExtension(StorageUtils.getFileName(getActivity(), uri));
                groupSignalName.setText(displayName);
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == CALL_NOTIFICATION_SIGNAL_REQUEST_ID) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                SharedPrefsHelper.getInstance().save("ringtone_call",uri.toString());
                String displayName = StorageUtils.stripFileExtension(StorageUtils.getFileName(getActivity(), uri));
                callSignalName.setText(displayName);
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_settings_notifications;
    }

    /**
     * Empty callback contract, used only as BaseFragment's type argument. This fragment calls
     * nothing on it.
     */
    interface SettingsChatCallbackListener {

    }
}
