/*
 * Shows a payment web page in a WebView and retries it after a failed load: initViews loads the
 * page and installs a client that records errors, and onResume reloads the page once if an error
 * was recorded.
 */
package com.syrera.habar.payment

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syrera.habar.BaseFragment
import com.syrera.habar.R

class PaymentFragment: BaseFragment<PaymentFragment.PaymentFragmentCallback>() {

    interface PaymentFragmentCallback

    companion object {
        val TAG = "#HABAR " + PaymentFragment::class.java.simpleName
    }

    /**
     * Set by the WebView client when a load error occurs, and cleared in onResume just before
     * reloading, so each recorded error leads to one reload.
     */
    private var isLoadedWithError = false

    override fun onResume() {
        super.onResume()

        if (isLoadedWithError) {
            isLoadedWithError = false
            view!!.findViewById<WebView>(R.id.fragment_payment_webview_wv).reload()
        }
    }

    override fun initViews() {
        view!!.findViewById<WebView>(R.id.fragment_payment_webview_wv).loadUrl("https://pay.best2pay.net/webapi/P2PTransfer?sector=681")
        view!!.findViewById<WebView>(R.id.fragment_payment_webview_wv).settings.javaScriptEnabled = true
        // Errors are only recorded here; the reload waits until the fragment next resumes.
        view!!.findViewById<WebView>(R.id.fragment_payment_webview_wv).webViewClient = object : WebViewClient() {

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Reload on next resume
                isLoadedWithError = true
            }
        }

    }

    /**
     * This layout must contain the WebView with id fragment_payment_webview_wv, which both
     * initViews and onResume look up.
     */
    override fun getLayout() = R.layout.fragment_payment_webview

}
