/*
 * Binds sixteen tappable views of the ChatActivity screen to its handlers for back, attachments,
 * media pickers, smiles, panel control, opening the user profile, sending and stickers, and undoes
 * all of it on unbind. The constructor looks up every view by id under the source view, stores it
 * in its own field and installs a DebouncingOnClickListener that calls one method on the activity.
 * The same view field is later used by unbind, which refuses a second call, forgets the activity,
 * then nulls each listener and field. Views are only held to be able to clear their listeners; the
 * activity gets no view fields from this binding.
 */
package com.syrera.habar.chat;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syrera.habar.R;

public final class ChatActivity_ViewBinding implements Unbinder {
    private ChatActivity target;

    private View backButtonView;

    private View attachPhotoView;

    private View imagePickView;

    private View videoPickView;

    private View galleryPickView;

    private View locationPickView;

    private View postcardPickView;

    private View fileView;

    private View expandableLayoutView;

    private View smilesView;

    private View closePanelView;

    /**
     * Three separate fields exist because three distinct views (user info button, actionbar name,
     * actionbar photo) all open the profile, and each needs its own listener cleared in unbind.
     */
    private View openUserProfileView1;

    private View openUserProfileView2;

    private View openUserProfileView3;

    private View sendView;

    private View stickersView;

    @UiThread
    public ChatActivity_ViewBinding(ChatActivity target) {
        // With only the activity given, the whole window's decor view is used as the search root
        // for every id below.
        this(target, target.getWindow().getDecorView());
    }

    /**
     * Each lookup uses findRequiredView, so a layout missing any of these sixteen ids makes the
     * constructor throw and leaves the activity partly wired.
     */
    @UiThread
    public ChatActivity_ViewBinding(final ChatActivity target, View source) {
        this.target = target;

        // The string passed with each id only names the target handler so a missing-view error
        // says which binding failed.
        backButtonView = Utils.findRequiredView(source, R.id.chat_actionbar_back_btn, "method 'onBackClick'");
        // DebouncingOnClickListener lets one click through and ignores further clicks on any bound
        // view until it resets, so a fast double tap does not run a handler twice.
        backButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onBackClick();
            }
        });
        attachPhotoView = Utils.findRequiredView(source, R.id.chat_button_attach_photo, "method 'attachPhoto'");
        attachPhotoView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.attachPhoto();
            }
        });
        imagePickView = Utils.findRequiredView(source, R.id.rlBtnaddImage, "method 'imagePick'");
        imagePickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.imagePick();
            }
        });
        videoPickView = Utils.findRequiredView(source, R.id.rlBtnloadVideo, "method 'videoPick'");
        videoPickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.videoPick();
            }
        });
        galleryPickView = Utils.findRequiredView(source, R.id.rlBtncreateGal, "method 'galleryPick'");
        galleryPickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.galleryPick();
            }
        });
        locationPickView = Utils.findRequiredView(source, R.id.rlBtngetLocation, "method 'locationPick'");
        locationPickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.locationPick();
            }
        });
        postcardPickView = Utils.findRequiredView(source, R.id.rlBtnsendPostcard, "method 'postcardPick'");
        postcardPickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.postcardPick();
            }
        });
        fileView = Utils.findRequiredView(source, R.id.rlBtnFile, "method 'fileClick'");
        fileView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.fileClick();
            }
        });
        // This view opens or closes the attachment panel through expandableLayoutClick, while the
        // picker views above each start one kind of attachment.
        expandableLayoutView = Utils.findRequiredView(source, R.id.chat_button_attach, "method 'expandableLayoutClick'");
        expandableLayoutView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.expandableLayoutClick();
            }
        });
        smilesView = Utils.findRequiredView(source, R.id.ivSmiles, "method 'ivSmilesClick'");
        smilesView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.ivSmilesClick();
            }
        });
        closePanelView = Utils.findRequiredView(source, R.id.chat_button_close_panel, "method 'closePanel'");
        closePanelView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.closePanel();
            }
        });
        // This and the next two bindings call the same openUserProfile handler, so a tap on the
        // info button, the name or the photo in the action bar behaves the same.
        openUserProfileView1 = Utils.findRequiredView(source, R.id.chat_button_user_info, "method 'openUserProfile'");
        openUserProfileView1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.openUserProfile();
            }
        });
        openUserProfileView2 = Utils.findRequiredView(source, R.id.chat_actionbar_user_name_input, "method 'openUserProfile'");
        openUserProfileView2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.openUserProfile();
            }
        });
        openUserProfileView3 = Utils.findRequiredView(source, R.id.chat_actionbar_photo, "method 'openUserProfile'");
        openUserProfileView3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.openUserProfile();
            }
        });
        // Send is debounced like the other buttons, so repeated quick taps reach onSendChatClick
        // once per reset of the listener.
        sendView = Utils.findRequiredView(source, R.id.chat_button_send, "method 'onSendChatClick'");
        sendView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onSendChatClick();
            }
        });
        stickersView = Utils.findRequiredView(source, R.id.chat_button_stickers, "method 'onStickersClick'");
        stickersView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onStickersClick();
            }
        });
    }

    @Override
    public void unbind() {
        // The check makes unbind single use; calling it twice throws instead of touching fields
        // already set to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        // Listeners are removed before the fields are cleared because the field is the only handle
        // this object has on each view.
        backButtonView.setOnClickListener(null);
        backButtonView = null;
        attachPhotoView.setOnClickListener(null);
        attachPhotoView = null;
        imagePickView.setOnClickListener(null);
        imagePickView = null;
        videoPickView.setOnClickListener(null);
        videoPickView = null;
        galleryPickView.setOnClickListener(null);
        galleryPickView = null;
        locationPickView.setOnClickListener(null);
        locationPickView = null;
        postcardPickView.setOnClickListener(null);
        postcardPickView = null;
        fileView.setOnClickListener(null);
        fileView = null;
        expandableLayoutView.setOnClickListener(null);
        expandableLayoutView = null;
        smilesView.setOnClickListener(null);
        smilesView = null;
        closePanelView.setOnClickListener(null);
        closePanelView = null;
        openUserProfileView1.setOnClickListener(null);
        openUserProfileView1 = null;
        openUserProfileView2.setOnClickListener(null);
        openUserProfileView2 = null;
        openUserProfileView3.setOnClickListener(null);
        openUserProfileView3 = null;
        sendView.setOnClickListener(null);
        sendView = null;
        stickersView.setOnClickListener(null);
        stickersView = null;
    }
}
