package com.syrera.habar;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.syrera.habar.utils.Toaster;

/**
 * A fragment whose host activity is its listener T. The view is inflated from getLayout (a
 * subclass may inflate its own instead), bound with Butterknife, and then initViews runs.
 */
public abstract class BaseFragment<T> extends Fragment {

    protected T mListener;

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (T) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return getLayout() != 0 ? inflater.inflate(getLayout(), container, false) : null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        initViews();
    }

    /**
     * The fragment's view; throws when it has none (before onCreateView or after onDestroyView).
     */
    public final View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view");
        }
        return view;
    }

    protected int getLayout() {
        return 0;
    }

    protected void initViews() {
    }

    public void showMessage(String message) {
        Toaster.shortToast(message);
    }

    public void showMessage(@StringRes int resId) {
        Toaster.shortToast(resId);
    }
}
