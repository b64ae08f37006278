/*
 * Collects the user's name during registration. The Next button stays disabled until the name
 * field has text, and pressing it passes the name to RegisterActivity in a Bundle under
 * "extra_name". On resume the fragment focuses the field and, after a short delay, asks the input
 * method to show the soft keyboard.
 */
package com.syrera.habar.register;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syrera.habar.R;

public class SelectNameFragment extends Fragment {

    @BindView(R.id.fsn_et_name)
    EditText nameView;

    @BindView(R.id.fsn_bv_next)
    Button nextButton;

    @OnClick(R.id.fsn_bv_next)
    public void next() {
        Bundle bundle = new Bundle();
        bundle.putString("extra_name", nameView.getText().toString());
        ((RegisterActivity) getActivity()).next(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_name, container, false);
        ButterKnife.bind(this, view);

        nameView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so clearing the field disables Next again. The button's
                // state before the first edit comes from the layout.
                nextButton.setEnabled(s.length() > 0);
            }
        });

        nameView.requestFocus();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        nameView.requestFocus();
        final SelectNameFragment fragment = this;
        // Show the soft keyboard once the fragment is laid out
        new Handler().postDelayed(() -> {
            // The 200 ms delay can outlast the fragment's attachment. Without an activity there is
            // no input method service to ask, so the call is skipped.
            if (fragment.getActivity() == null) {
                return;
            }
            fragment.nameView.requestFocus();
            InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(fragment.nameView, InputMethodManager.SHOW_IMPLICIT);
        }, 200);
    }
}
