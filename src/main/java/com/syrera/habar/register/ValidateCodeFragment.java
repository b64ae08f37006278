/*
 * Shows a field for an SMS code sent to the phone number passed in the fragment's arguments. It
 * submits that code with the device's Android ID, and on success stores the returned user, signs
 * in, and hands login, password and id to the hosting RegisterActivity. A 60-second countdown,
 * started when the view is created, keeps the resend button disabled while showing the time left;
 * once it ends the button can request a new code, and a successful request restarts the countdown.
 * Validation runs as an RxJava Single with schedulers applied by RxUtils, and its subscription and
 * the timer are released in onDestroyView.
 */
package com.syrera.habar.register;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syrera.habar.R;
import com.syrera.habar.rest.HabarCallback;
import com.syrera.habar.rest.models.AuthResponse;
import com.syrera.habar.rest.models.HabarUser;
import com.syrera.habar.rest.services.AuthService;
import com.syrera.habar.utils.RxUtils;
import com.syrera.habar.utils.SharedPrefsHelper;
import com.syrera.habar.utils.Toaster;
import com.syrera.habar.utils.ui.KeyboardHelper;

import retrofit2.Call;
import retrofit2.Response;

import rx.Single;
import rx.Subscription;

public class ValidateCodeFragment extends Fragment {
    /**
     * Bundle key under which launch stores the phone number and onResume reads it back.
     */
    public static final String AUTH_PHONE = "auth_phone";

    @BindView(R.id.fragment_validate_code_container)
    ViewGroup container;

    @BindView(R.id.sendHint)
    TextView sendHint;

    @BindView(R.id.et_sms_code_enter)
    EditText codeEnterEditText;

    @BindView(R.id.hfvc_send_again)
    Button sendAgain;

    @BindView(R.id.button_confirm_sms_code)
    Button buttonConfirm;

    @BindView(com.google.android.gms.R.id.progressBar)
    ProgressBar progressBar;

    private String phone;

    private CountDownTimer timer;
    private KeyboardHelper keyboardHelper;
    private Subscription validateSubscription;

    /**
     * Set true only when the countdown finishes and false again when a resend starts; while false,
     * showProgress and hideProgress leave the resend button alone, so the countdown keeps it
     * disabled.
     */
    private boolean canSendCodeAgain = false;

    /**
     * Takes the phone number as key and returns a new fragment carrying it as its argument.
     */
    public static Fragment launch(String key) {
        Fragment fragment = new ValidateCodeFragment();
        Bundle args = new Bundle();
        args.putString(AUTH_PHONE, key);
        fragment.setArguments(args);
        return fragment;
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        buttonConfirm.setEnabled(false);
        if (canSendCodeAgain) {
            sendAgain.setEnabled(false);
        }
    }

    /**
     * Undoes showProgress, re-enabling the resend button only if the countdown had already
     * finished.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
        buttonConfirm.setEnabled(true);
        if (canSendCodeAgain) {
            sendAgain.setEnabled(true);
        }
    }

    @OnClick(R.id.button_confirm_sms_code)
    public void confirmSmsCode() {
        final String code = codeEnterEditText.getText().toString();
        String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Blank or whitespace-only input sends nothing and only marks the field as required.
        if (!code.trim().isEmpty()) {
            showProgress();
            // Both calls inside use execute(), which blocks, so this callable has to run off the
            // main thread.
            validateSubscription = Single.fromCallable(() -> {
                Response<AuthResponse> resp = AuthService.validate(code, phone, deviceId).execute();

                if (resp.isSuccessful()) {
                    HabarUser user = resp.body().getUser();
                    SharedPrefsHelper.saveUserCredentials(user);
                    // Sign-in runs only after the credentials are saved; its response is not
                    // inspected.
                    AuthService.signIn().execute();
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_login", user.getQbLogin());
                    bundle.putString("extra_password", user.getQbPassword());
                    bundle.putLong("extra_id", user.getId());

                    return bundle;
                } else if (resp.code() == 401) {
                    throw new IllegalStateException(getString(R.string.InvalidCode));
                }
                else throw new IllegalStateException(getString(R.string.ApiUnknownError));
            })
                    .compose(RxUtils.applySingleSchedulers())
                    .subscribe(id -> {
                        ((RegisterActivity)getActivity()).next(id);
                        setLoadingVisible(false);
                    }, e -> {
                        hideProgress();
                        Log.e("#HABAR ", e.getClass().getSimpleName());
                        // The handler can tell a 401 apart only by message text. For example, a
                        // 500 throws with the ApiUnknownError text, which does not equal
                        // InvalidCode, so the user sees NetNotReachableError, as for any I/O
                        // exception.
                        int message = e instanceof IllegalStateException
                                && getString(R.string.InvalidCode).equals(e.getMessage())
                                ? R.string.InvalidCode : R.string.NetNotReachableError;
                        ((RegisterActivity)getActivity()).showSnackbarError(container, message);
                    });

        } else {
            codeEnterEditText.setError(getString(R.string.RequiredField));
        }
    }

    @OnClick(R.id.hfvc_send_again)
    public void sendCode() {

        // Clearing canSendCodeAgain stops showProgress and hideProgress from re-enabling the
        // button while this request is in flight.
        setLoadingVisible(true);

        sendAgain.setEnabled(false);
        canSendCodeAgain = false;
        String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        AuthService.requestCode(phone, deviceId).enqueue(new HabarCallback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                super.onResponse(call, response);
                // On an unsuccessful response the button is re-enabled at once and no countdown
                // runs; on success the 60-second lock restarts.
                if (!response.isSuccessful()) {
                    Toaster.shortToast(getResources().getString(R.string.ApiRequestTimeoutErrorText));
                    sendAgain.setEnabled(true);
                } else {
                    timer.start();
                }

                setLoadingVisible(false);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                setLoadingVisible(false);
                sendAgain.setEnabled(true);
                ((RegisterActivity)getActivity()).showSnackbarError(container, R.string.NetNotReachableError);
            }
        });
    }

    /**
     * Touches only the progress bar, using GONE where hideProgress uses INVISIBLE, and leaves both
     * buttons as they are.
     */
    private void setLoadingVisible(boolean b) {
        progressBar.setVisibility(b? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        keyboardHelper = new KeyboardHelper(getActivity());

        View view = inflater.inflate(R.layout.fragment_validate_code, container, false);
        ButterKnife.bind(this, view);

        // The keyboard's Go action submits the code the same way the confirm button does.
        codeEnterEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                confirmSmsCode();
                return true;
            }
            return false;
        });

        // 60000 ms in total, ticking every 1000 ms. For example, a tick at 59000 ms left gives
        // totalSeconds 59, minutes 0 and seconds 59, which are passed to the SendAgainWithSeconds
        // format.
        timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int totalSeconds = (int) (millisUntilFinished / 1000);
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;
                if (isVisible()) {
                    String formatString = getResources().getString(R.string.SendAgainWithSeconds);
                    sendAgain.setText(String.format(formatString, minutes, seconds));
                }
            }

            @Override
            public void onFinish() {
                sendAgain.setEnabled(true);
                sendAgain.setText(R.string.SendSMSAgain);
                canSendCodeAgain = true;
            }
        };
        // Resend stays locked from view creation until the first countdown ends.
        sendAgain.setEnabled(false);
        timer.start();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The phone field stays null until this runs, so both requests depend on onResume having
        // happened first.
        phone = getArguments().getString(AUTH_PHONE);
        keyboardHelper.setImeVisibility(codeEnterEditText, true);

        focus(codeEnterEditText);
        sendHint.setText(phone);
    }

    /**
     * Posted to the view's queue, so focus is requested on a later pass of the UI thread; the
     * cursor is then placed after any existing text.
     */
    protected void focus(EditText editText) {
        editText.post(() -> {
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops the timer and the pending validation so their callbacks no longer run against this
        // view; validateSubscription is null if confirm was never tapped.
        timer.cancel();
        if (validateSubscription != null) {
            validateSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

}
