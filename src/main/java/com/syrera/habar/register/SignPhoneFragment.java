/*
 * Collects a phone number during registration as a country code plus a local number, and asks the
 * server to send a code for it. The country is guessed from the device at creation, chosen in
 * PickCountryActivity, or derived from the typed code, and the country button shows the result.
 * next builds "+code+number" and calls AuthService.requestCode with the device's ANDROID_ID. On
 * success it passes the number to RegisterActivity under "extra_phone". A 401 reply offers to move
 * the number to this device through changeDevice, which leads to the same next screen.
 */
package com.syrera.habar.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syrera.habar.R;
import com.syrera.habar.register.models.Countries;
import com.syrera.habar.register.models.Country;
import com.syrera.habar.rest.HabarCallback;
import com.syrera.habar.rest.services.AuthService;
import com.syrera.habar.utils.HabarUtils;
import com.syrera.habar.utils.RxUtils;
import com.syrera.habar.utils.Toaster;
import com.syrera.habar.utils.ui.KeyboardHelper;

import retrofit2.Call;
import retrofit2.Response;

import rx.Single;

public class SignPhoneFragment extends Fragment {
    /**
     * Request code that onActivityResult checks to recognise the country picker's result.
     */
    private static final int REQUEST_COUNTRY = 0;

    @BindView(R.id.button_country_select)
    Button countrySelectButton;
    @BindView(R.id.et_country_code)
    EditText countryCodeEditText;
    @BindView(R.id.tv_phone_number)
    EditText phoneNumberEditText;
    @BindView(R.id.button_continue)
    Button buttonSingPhoneContinue;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    private Countries countryDb;

    /**
     * Set just before the code field is filled from a picked country, so that the watcher skips
     * its country lookup for that one change. The watcher clears it again.
     */
    private boolean ignoreNextCodeChange;
    /**
     * The number sent with the last request; changeDevice and goToNextScreen reuse it.
     */
    private String phone;
    private String deviceId;
    private KeyboardHelper keyboardHelper;

    @OnClick(R.id.button_country_select)
    public void selectCountry() {
        // Hides the soft keyboard before the picker opens; onResume shows it again when the user
        // returns.
        keyboardHelper.setImeVisibility(phoneNumberEditText, false);
        Intent intent = new Intent(getActivity(), PickCountryActivity.class);
        startActivityForResult(intent, REQUEST_COUNTRY);
    }

    @OnClick(R.id.button_continue)
    public void next() {
        // Locks every input and shows the progress bar until a reply or a failure arrives.
        setLoadingVisible(true);

        // For example, code "7" and number "9001234567" give "+79001234567".
        phone = "+" + countryCodeEditText.getText().toString() + phoneNumberEditText.getText().toString();
        deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        AuthService.requestCode(phone, deviceId).enqueue(new HabarCallback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                super.onResponse(call, response);
                // A user who left the screen meanwhile gets neither the next step nor a message.
                if (!isAdded()) return;

                if (response.isSuccessful()) {
                    goToNextScreen();
                } else if (response.code() == 401) {
                    // The number is registered on another device
                    showChangeDeviceConfirmDialog();
                } else {
                    Toaster.INSTANCE.shortToast(getResources().getString(R.string.ApiUnknownError));
                }
                // The form is unlocked only after the outcome is handled, which includes after the
                // confirm dialog is shown.
                setLoadingVisible(false);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (!isAdded()) return;
                setLoadingVisible(false);
                // Any failure of the call, whatever its cause, shows the timeout message.
                Toaster.INSTANCE.shortToast(getResources().getString(R.string.ApiRequestTimeoutErrorText));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_phone, container, false);
        ButterKnife.bind(this, view);
        keyboardHelper = new KeyboardHelper(getActivity());

        initView(view);
        // Loaded after initView; the code watcher checks countryDb for null, so edits made before
        // this point skip the country lookup.
        countryDb = Countries.Companion.getInstance();

        String deviceCountry = HabarUtils.INSTANCE.getDeviceCountry();
        if (!TextUtils.isEmpty(deviceCountry)) {
            // The device's short country name may not be in the list. In that case the button
            // shows the generic title and focus starts in the code field.
            Country country = countryDb.getCountryByShortName(deviceCountry);

            setCountryName(country);

            if (country != null) {
                // This setText fires the code watcher, which resolves the same country for the
                // button.
                countryCodeEditText.setText(country.getPhoneCode());
                focusPhone();
            } else {
                focusCode();
            }
        } else {
            setCountryName(null);
            countryCodeEditText.setText("");
            focusCode();
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_COUNTRY && resultCode == Activity.RESULT_OK) {

            // Builds the country from the three extras returned by the picker; a cancelled pick
            // leaves the fields untouched.
            setCountry(new Country(
                    data.getStringExtra(PickCountryFragment.Companion.getCOUNTRY_CODE()),
                    data.getStringExtra(PickCountryFragment.Companion.getCOUNTRY_SHORT_NAME()),
                    data.getStringExtra(PickCountryFragment.Companion.getCOUNTRY_ID())
            ));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns focus to the field the user still has to fill: the code field if it is empty,
        // otherwise the number field.
        if (TextUtils.isEmpty(countryCodeEditText.getText()))
            focusCode();
        else
            focusPhone();

        keyboardHelper.setImeVisibility(phoneNumberEditText, true);
    }

    /**
     * Passing true disables all four controls and shows the progress bar. Passing false enables
     * them again and hides the bar with GONE, so it takes no space.
     */
    private void setLoadingVisible(boolean isVisible) {
        buttonSingPhoneContinue.setEnabled(!isVisible);
        phoneNumberEditText.setEnabled(!isVisible);
        countrySelectButton.setEnabled(!isVisible);
        countryCodeEditText.setEnabled(!isVisible);
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void initView(View view) {
        countryCodeEditText = (EditText) view.findViewById(R.id.et_country_code);
        countryCodeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text can change while the fragment is detached; without an activity the lookups
                // below are skipped.
                if (getActivity() == null) {
                    return;
                }

                // Если ввели код из 4 цифр, пытаемся уточнить код
                String phoneCode = s.toString();

                // A four-digit code that matches no country is split at the longest known prefix.
                // For example, "1234" with only "12" known becomes code "12" and number "34". The
                // setText on this field re-enters the watcher with the shorter code, which updates
                // the button.
                if (phoneCode.length() == 4 && countryDb != null) {
                    if (countryDb.getCountryByPhoneCode(phoneCode) != null) {
                        focusPhone();
                    } else {
                        if (countryDb.getCountryByPhoneCode(phoneCode.substring(0, 3)) != null) {
                            countryCodeEditText.setText(phoneCode.substring(0, 3));
                            phoneNumberEditText.setText(phoneCode.substring(3, 4));
                            focusPhone();
                            return;
                        }

                        if (countryDb.getCountryByPhoneCode(phoneCode.substring(0, 2)) != null) {
                            countryCodeEditText.setText(phoneCode.substring(0, 2));
                            phoneNumberEditText.setText(phoneCode.substring(2, 4));
                            focusPhone();
                            return;
                        }

                        if (countryDb.getCountryByPhoneCode(phoneCode.substring(0, 1)) != null) {
                            countryCodeEditText.setText(phoneCode.substring(0, 1));
                            phoneNumberEditText.setText(phoneCode.substring(1, 4));
                            focusPhone();
                            return;
                        }
                    }
                }

                // Otherwise the button follows the code: an empty code shows the generic title,
                // and an unknown code shows an invalid-country message.
                if (!ignoreNextCodeChange) {
                    if (TextUtils.isEmpty(s)) {
                        countrySelectButton.setText(R.string.PhoneCountryTitle);

                    } else if (countryDb != null) {
                        Country country = countryDb.getCountryByPhoneCode(s.toString());

                        if (country == null) {
                            countrySelectButton.setText(R.string.PhoneErrorInvalidCountry);
                        } else {
                            setCountryName(country);
                        }
                    }
                } else {
                    ignoreNextCodeChange = false;
                }
            }
        });

        phoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Continue is offered once the local number has at least seven characters; the
                // code field is not checked here.
                buttonSingPhoneContinue.setEnabled(s.length() >= 7);
            }
        });

        // The code field's Go action moves on to the number field instead of submitting.
        countryCodeEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                focusPhone();
                return true;
            }
            return false;
        });
    }

    protected void focus(final EditText editText) {
        // Posting defers the focus request until the view has run its pending work, so this also
        // works from onCreateView. The cursor then goes to the end of the text.
        editText.post(() -> {
            editText.requestFocus();
            editText.setSelection(editText.getText().length());
        });
    }

    private void focusCode() {
        focus(countryCodeEditText);
    }

    private void focusPhone() {
        focus(phoneNumberEditText);
    }


    private void setCountry(Country country) {
        if (getActivity() == null)
            return;
        if (country != null) {
            // Set before setText so that the watcher skips its own lookup for this change and
            // keeps the name set just below.
            ignoreNextCodeChange = true;
            setCountryName(country);
            countryCodeEditText.setText(country.getPhoneCode());
        }
        focusPhone();
    }

    private void setCountryName(Country country) {
        if (country == null) {
            countrySelectButton.setText(getString(R.string.PhoneCountryTitle));
        } else {
            countrySelectButton.setText(country.getFullNameRes());
        }
    }

    private void goToNextScreen() {
        Bundle bundle = new Bundle();
        bundle.putString("extra_phone", phone);
        ((RegisterActivity) getActivity()).next(bundle);
    }

    private void showChangeDeviceConfirmDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content(R.string.QueryRegistrationOtherDevice)
                .cancelable(false)
                .positiveText(getString(R.string.ButtonYes))
                .negativeText(getString(R.string.ButtonNo))
                .onPositive((dialog, which) -> new Handler().postDelayed(() -> changeDevice(), 100))
                .onNegative((dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void changeDevice() {
        setLoadingVisible(true);
        // Runs the blocking execute call inside a Single, with threading chosen by
        // RxUtils.applySingleSchedulers.
        Single.fromCallable(() -> AuthService.changeDevice(phone).execute())
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(response -> {
                    // A reply that arrives after the fragment is detached is dropped without
                    // touching the views.
                    if (!isAdded()) return;
                    setLoadingVisible(false);

                    if (response.isSuccessful()) {
                        goToNextScreen();
                    } else {
                        Toaster.INSTANCE.shortToast(R.string.ApiUnknownError);
                    }
                }, throwable -> {
                    setLoadingVisible(false);
                    Toaster.INSTANCE.shortToast(R.string.ApiUnknownError);
                });
    }

}
