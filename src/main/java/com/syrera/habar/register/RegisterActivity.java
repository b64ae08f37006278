/*
 * Runs a three-step sign-in wizard: phone, confirmation code, then name, with currentPosition as
 * the step index from 0 to 2. Step fragments pass their results to next(Bundle). After the code
 * step a sign-in is tried, which opens the home screen or moves on to the name step, where a
 * sign-up is made. Each step's fragment is added and pushed on the back stack, so back pops one
 * step and leaves for the splash screen below step 0. A network clock check on start, or a server
 * timestamp error, shows a dialog, and the pending request is retried once the time passes the
 * check.
 */
package com.syrera.habar.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syrera.habar.R;
import com.syrera.habar.base.BaseActivity;
import com.syrera.habar.events.AnalyticsService;
import com.syrera.habar.events.AnalyticsService.Companion.EventsNames;
import com.syrera.habar.home.HomeActivity;
import com.syrera.habar.splash.SplashActivity;
import com.syrera.habar.utils.BadTimestampUtils;
import com.syrera.habar.utils.SharedPrefsHelper;
import com.syrera.habar.utils.extensions.ActivityExtensionsKt;
import com.syrera.habar.utils.ntp.RxSntpClient;
import com.pixplicity.easyprefs.library.Prefs;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

public class RegisterActivity extends BaseActivity {
    public static final String TAG = "#HABAR" + RegisterActivity.class.getSimpleName();
    /**
     * Bundle key for currentPosition in saved state. The other keys are shared by saved state and
     * the bundles that step fragments send to next.
     */
    private static final String FRAGMENT_POSITION_EXTRA = "extra_fragment";
    public static final String PHONE_EXTRA = "extra_phone";
    public static final String LOGIN_EXTRA = "extra_login";
    public static final String PASSWORD_EXTRA = "extra_password";
    public static final String NAME_EXTRA = "extra_name";
    public static final String ID_EXTRA = "extra_id";
    /**
     * Step indices. getCurrentFragment, getData, updateTitle and next all switch on these values.
     */
    public static final int PHONE_FRAGMENT = 0;
    public static final int CODE_FRAGMENT = 1;
    public static final int NAME_FRAGMENT = 2;


    /**
     * Index of the step shown. It can drop to -1 in onBackPressed just before the activity
     * finishes.
     */
    private int currentPosition = 0;
    private String phone = "";
    private String login = "";
    private String password = "";
    private String name = "";
    /**
     * External id received at the code step. It is stored in Prefs as a string before each sign-in
     * or sign-up.
     */
    private Long id = 0L;
    /**
     * Set only when this activity creates a bad-clock dialog. onStart uses whether it is showing
     * to choose between a recheck and a first check.
     */
    private MaterialDialog mIncorrectTimeDialog = null;
    /**
     * The request to retry once the clock passes the check. A timestamp error sets it, and it is
     * reset after the retry.
     */
    private ActionOnSetupCorrectTime action = ActionOnSetupCorrectTime.NO_ACTION;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Position, name, phone, login, password and id survive recreation. The fragments and
        // back stack are restored by the fragment manager.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(FRAGMENT_POSITION_EXTRA);
            name = savedInstanceState.getString(NAME_EXTRA);
            phone = savedInstanceState.getString(PHONE_EXTRA);
            login = savedInstanceState.getString(LOGIN_EXTRA, "");
            password = savedInstanceState.getString(PASSWORD_EXTRA, "");
            id = savedInstanceState.getLong(ID_EXTRA);
            // Title and up arrow are rebuilt from the saved step; the up arrow shows on any step
            // after the first.
            updateTitle(currentPosition);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(currentPosition > 0);
        } else {
            // First creation adds the phone fragment at position 0.
            updateState();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // A dialog still showing means the user was asked to fix the clock and has come back. The
        // time is checked again and, if it is no longer bad, the pending action is retried.
        if (mIncorrectTimeDialog != null && mIncorrectTimeDialog.isShowing()) {
            RxSntpClient.getSntpTime()
                    .subscribe(
                            time -> {
                                if (!BadTimestampUtils.INSTANCE.isTimeBad(time)) {
                                    mIncorrectTimeDialog.dismiss();
                                    mIncorrectTimeDialog = null;
                                    // With NO_ACTION no case matches, so the dialog simply closes.
                                    switch (action) {
                                        case SIGN_IN:
                                            signIn();
                                            break;
                                        case SIGN_UP:
                                            signUp();
                                            break;
                                    }
                                    // Reset so that a later start does not repeat the request.
                                    action = ActionOnSetupCorrectTime.NO_ACTION;
                                }
                            },
                            error -> Log.e(TAG, error.getMessage(), error));
        } else {
            // Otherwise a fresh check shows the dialog only when the network time is judged bad.
            // Errors from the time request are only logged.
            RxSntpClient.getSntpTime()
                    .subscribe(
                            time -> {
                                if (BadTimestampUtils.INSTANCE.isTimeBad(time)) {
                                    mIncorrectTimeDialog = BadTimestampUtils.INSTANCE.getBadTimestampDialog(this);
                                    mIncorrectTimeDialog.show();
                                }
                            },
                            error -> Log.e(TAG, error.getMessage(), error));
        }
    }

    @Override
    protected void initViews() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Starts with no up arrow and the app name; step titles come from updateTitle.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(getResources().getString(R.string.app_name));
        }
    }

    @Override
    protected int getResId() {
        return R.layout.activity_register;
    }

    private void updateTitle(int currentPosition) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            switch (currentPosition) {
                case PHONE_FRAGMENT:
                    actionBar.setTitle(R.string.EnterPhoneTitle);
                    break;
                case CODE_FRAGMENT:
                    actionBar.setTitle(R.string.ConfirmNumberTitle);
                    break;
                case NAME_FRAGMENT:
                    actionBar.setTitle(R.string.SetupNameTitle);
                    break;
                // Any other value falls back to the app name.
                default:
                    actionBar.setTitle(R.string.app_name);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the step and the collected data so onCreate can restore them after recreation.
        bundle.putInt(FRAGMENT_POSITION_EXTRA, currentPosition);
        bundle.putString(PHONE_EXTRA, phone);
        bundle.putString(NAME_EXTRA, name);
        bundle.putString(LOGIN_EXTRA, login);
        bundle.putString(PASSWORD_EXTRA, password);
        bundle.putLong(ID_EXTRA, id);

        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The up arrow behaves like back. false is returned for every item, including home.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The index is decremented first. From the code step (1), back goes to 0, hides the up
        // arrow, pops the code fragment and sets the phone step's title. From 0 it becomes -1, and
        // the activity finishes and opens the splash screen.
        currentPosition--;
        ActivityExtensionsKt.hideKeyboard(this);
        if (currentPosition == 0) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
        if (currentPosition >= 0) {
            // popBackStack reverses the last add, which uncovers the previous step's fragment that
            // was kept under it.
            getSupportFragmentManager().popBackStack();
            updateTitle(currentPosition);
        } else {
            finish();
            startActivity(new Intent(this, SplashActivity.class));
        }
    }

    /**
     * Called by step fragments with their result. The phone step simply advances; the code and
     * name steps do not advance here, because the network callbacks decide what follows.
     */
    public void next(Bundle bundle) {
        // Must run before the switch, because signIn and signUp read the fields it sets.
        getData(bundle);

        switch (currentPosition) {
            case CODE_FRAGMENT:
                signIn();
                break;

            case NAME_FRAGMENT:
                signUp();
                break;
            default:
                currentPosition++;
                updateState();
        }
    }


    private void updateState() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // add, not replace, keeps earlier steps' fragments in the container under the new one.
        // Each add is its own back stack entry, which onBackPressed pops one at a time.
        fragmentTransaction.add(R.id.container, getCurrentFragment());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
        // Step 0 leaves the up arrow as it is; later steps show it.
        if (currentPosition > 0) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Also sets the title for the step as a side effect. Returns null for positions outside 0 to
     * 2.
     */
    private Fragment getCurrentFragment() {
        updateTitle(currentPosition);

        switch (currentPosition) {
            case PHONE_FRAGMENT:
                return new SignPhoneFragment();
            case CODE_FRAGMENT:
                // The code fragment is given the phone number collected at step 0.
                return ValidateCodeFragment.launch(phone);
            case NAME_FRAGMENT:
                return new SelectNameFragment();
            default:
                return null;
        }
    }

    /**
     * Reads only the keys the current step's fragment sends, so values from earlier steps are
     * kept. At the code step, id becomes 0 if the bundle lacks it.
     */
    private void getData(Bundle bundle) {
        switch (currentPosition) {
            case PHONE_FRAGMENT:
                phone = bundle.getString(PHONE_EXTRA);
                break;

            case CODE_FRAGMENT:
                login = bundle.getString(LOGIN_EXTRA);
                password = bundle.getString(PASSWORD_EXTRA);
                id = bundle.getLong(ID_EXTRA);
                break;

            case NAME_FRAGMENT:
                name = bundle.getString(NAME_EXTRA);
                break;
        }
    }

    public void signUp() {
        // The progress dialog stays up until either callback dismisses it.
        progressDialog.show();
        final QBUser user = new QBUser();
        user.setLogin(login);
        user.setPassword(password);
        user.setPhone(phone);
        user.setFullName(name);

        // The external id is stored before the request, whatever its outcome.
        Prefs.putString("KEY_CURRENT_USER_EXTERNAL_ID", id.toString());

        QBUsers.signUpSignInTask(user).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                progressDialog.dismiss();
                // The local user keeps the entered password. Only the server's id and tags are
                // copied onto it before it is saved.
                user.setId(qbUser.getId());
                user.setTags(qbUser.getTags());
                SharedPrefsHelper.getInstance().saveQbUser(user);
                AnalyticsService.Companion.logEvent(EventsNames.REGISTRATION.getEventName());
                SharedPrefsHelper.getInstance().saveUserPhone(phone);
                // Home is opened and this activity finished, so back from home does not return to
                // the wizard.
                startActivity(new Intent(RegisterActivity.this, HomeActivity.class));
                finish();
            }

            @Override
            public void onError(QBResponseException e) {
                progressDialog.dismiss();
                final View view = findViewById(R.id.container);
                // A timestamp error shows the clock dialog and marks SIGN_UP, so onStart retries
                // it once the clock passes. Other errors only show a snackbar on the container.
                if (BadTimestampUtils.INSTANCE.isBadTimestampError(e)) {
                    mIncorrectTimeDialog = BadTimestampUtils.INSTANCE.getBadTimestampDialog(RegisterActivity.this);
                    mIncorrectTimeDialog.show();
                    action = ActionOnSetupCorrectTime.SIGN_UP;
                } else {
                    Log.e(TAG, e.getClass().getSimpleName());
                    showSnackbarError(view, R.string.NetNotReachableError);
                }
            }
        });
    }

    public void signIn() {
        progressDialog.show();
        final QBUser user = new QBUser();
        user.setLogin(login);
        user.setPhone(phone);
        user.setPassword(password);

        Prefs.putString("KEY_CURRENT_USER_EXTERNAL_ID", id.toString());

        QBUsers.signIn(user).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                progressDialog.dismiss();
                // The entered password is set on the returned user before it is saved.
                qbUser.setPassword(password);
                SharedPrefsHelper.getInstance().saveQbUser(qbUser);
                AnalyticsService.Companion.logEvent(EventsNames.LOGIN.getEventName());
                SharedPrefsHelper.getInstance().saveUserPhone(phone);
                startActivity(new Intent(RegisterActivity.this, HomeActivity.class));
                finish();
            }

            @Override
            public void onError(QBResponseException e) {
                progressDialog.dismiss();
                // A timestamp error marks SIGN_IN for retry in onStart.
                if (BadTimestampUtils.INSTANCE.isBadTimestampError(e)) {
                    mIncorrectTimeDialog = BadTimestampUtils.INSTANCE.getBadTimestampDialog(RegisterActivity.this);
                    mIncorrectTimeDialog.show();
                    action = ActionOnSetupCorrectTime.SIGN_IN;
                } else {
                    // Any other error moves from the code step (1) to the name step (2) and adds
                    // SelectNameFragment. Its next() call then signs up with the same login and
                    // password.
                    currentPosition++;
                    updateState();
                }
            }
        });
    }

    /**
     * What onStart retries once the device clock passes the check. NO_ACTION means nothing is
     * pending.
     */
    enum ActionOnSetupCorrectTime {
        NO_ACTION,
        SIGN_IN,
        SIGN_UP
    }
}
