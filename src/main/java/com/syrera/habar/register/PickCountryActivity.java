/*
 * Hosts the country picker. On first creation it places a PickCountryFragment in the container,
 * and showFragment swaps in later fragments, optionally adding them to the back stack.
 */
package com.syrera.habar.register;

import android.os.Bundle;
import android.support.design.R;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.syrera.habar.base.BaseActivity;

public class PickCountryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation because the fragment manager restores the fragment already shown.
        // Running it again would replace that fragment with a fresh instance.
        if (savedInstanceState == null) {
            showFragment(new PickCountryFragment(), false);
        }
    }

    @Override
    protected int getResId() {
        return com.syrera.habar.R.layout.activity_register;
    }

    @Override
    protected void initViews() {
    }

    public void showFragment(Fragment fragment, boolean isNeedAddToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The container id comes from the imported design-library R, while the layout id comes
        // from the app's R.
        fragmentTransaction.replace(R.id.container, fragment);

        if (isNeedAddToBackStack)
            fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }
}
