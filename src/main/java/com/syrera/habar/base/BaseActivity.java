package com.syrera.habar.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.WindowManager;

import butterknife.ButterKnife;

import com.arellomobile.mvp.MvpAppCompatActivity;
import com.syrera.habar.utils.ErrorUtils;
import com.syrera.habar.utils.RxUtils;
import com.syrera.habar.utils.Toaster;
import com.syrera.habar.utils.ui.DialogUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;

/**
 * Every screen's base: sets the layout from getResId, binds the Butterknife fields, then calls
 * initViews. Subscriptions added to subscriptions are ended in onDestroy; progressDialog is a
 * "please wait" dialog for the subclass to show.
 */
public abstract class BaseActivity extends MvpAppCompatActivity {

    protected List<Subscription> subscriptions = new ArrayList<>();
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = DialogUtils.getProgressDialog(this);
        if (isTranslucent()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(getResId());
        ButterKnife.bind(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        for (Subscription subscription : subscriptions) {
            subscription.unsubscribe();
        }
        subscriptions.clear();
        progressDialog.dismiss();
        super.onDestroy();
    }

    protected abstract int getResId();

    protected void initViews() {
    }

    /**
     * A translucent screen draws under the status bar; its layout leaves getStatusBarHeight free
     * at the top.
     */
    protected boolean isTranslucent() {
        return false;
    }

    public void showSnackbarError(View view, @StringRes int resId) {
        ErrorUtils.showSnackbar(view, resId);
    }

    public void showMessage(String message) {
        Toaster.shortToast(message);
    }

    public void showMessage(@StringRes int resId) {
        Toaster.shortToast(resId);
    }

    protected int getStatusBarHeight() {
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
    }

    protected <T> Observable.Transformer<T, T> applySchedulers() {
        return RxUtils.applySchedulers();
    }
}
