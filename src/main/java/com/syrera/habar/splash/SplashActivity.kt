/*
 * Runs the first screen: on creation it asks for permissions and, if a stored user exists, goes
 * straight to HomeActivity; otherwise it shows a three-page tour with an indicator and a register
 * button that opens RegisterActivity only when a network connection is present.
 */
package com.syrera.habar.splash

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.view.WindowManager
import com.syrera.habar.Constants
import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.register.RegisterActivity
import com.syrera.habar.utils.ErrorUtils
import com.syrera.habar.utils.SharedPrefsHelper
import com.tbruyelle.rxpermissions.RxPermissions
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : BaseActivity()
{
    fun goToRegister()
    {
        // Finishing after the start removes the splash from the back stack, so back from
        // registration does not return here.
        val intent = Intent(this, RegisterActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        val rxPermissions = RxPermissions(this)
        // The request result is not observed, so a denial does not stop the splash from
        // continuing.
        rxPermissions.request(*Constants.PERMISSIONS).subscribe()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (SharedPrefsHelper.getInstance().hasQbUser())
        {
            // A stored user skips the tour; finish keeps the splash out of the back stack.
            startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
            finish()
        }
    }

    override fun getResId(): Int
    {
        return R.layout.activity_splash
    }

    override fun initViews()
    {
        val tourAdapter = TourFragmentPagerAdapter(supportFragmentManager)
        hta_pager_info.adapter = tourAdapter
        hta_i_info.setViewPager(hta_pager_info)

        hta_btn_register.setOnClickListener {
            if (hasConnection(this@SplashActivity))
            {
                goToRegister()
            }
            else
            {
                ErrorUtils.showSnackbar(root, R.string.NetNotReachableError)
            }
        }
    }

    private fun hasConnection(context: Context): Boolean
    {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when no network is active, which counts as no connection.
        val networkInfo = connectivityManager.activeNetworkInfo

        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    private class TourFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm)
    {
        override fun getItem(position: Int): Fragment
        {
            return SplashFragment.newInstance(position)
        }

        /**
         * Three pages, so SplashFragment.newInstance receives positions 0, 1 and 2.
         */
        override fun getCount(): Int = 3
    }
}
