/*
 * Inflates the chat's additional panel and forwards a tap on its root to the host activity. The
 * activity becomes the listener in onAttach only if it implements OnAdditionalPanelClickListener,
 * and onDetach drops it again. The view bindings made in onCreateView are released in
 * onDestroyView.
 */
package com.syrera.habar.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.syrera.habar.R;

/**
 * The chat's additional panel; a tap on its root tells the host, which closes the panel.
 */
public class ChatAdditionalFragment extends Fragment {

    @BindView(R.id.chat_additional_root)
    View root;

    @Nullable
    private OnAdditionalPanelClickListener listener;
    private Unbinder unbinder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement the interface leaves listener null, and taps on the panel
        // are then ignored.
        if (context instanceof OnAdditionalPanelClickListener) {
            listener = (OnAdditionalPanelClickListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_additional, container, false);
        // Binding has to follow inflation, and the returned Unbinder is kept so onDestroyView can
        // release the bound view.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Cleared so that a tap arriving after detachment cannot call into an activity that no
        // longer hosts this fragment.
        listener = null;
        super.onDetach();
    }

    @OnClick(R.id.chat_additional_root)
    void onRootClick() {
        if (listener != null) {
            listener.onClick();
        }
    }

    public interface OnAdditionalPanelClickListener {
        void onClick();
    }
}
