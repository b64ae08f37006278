/*
 * Extends the subscribe presenter with user-info loading and the current user's id, and gives
 * empty default bodies to the lifecycle callbacks so implementers override only what they need.
 */
package com.syrera.habar.lent.base.presenter

import android.os.Bundle

import com.syrera.habar.lent.subscriptions.presenter.ILentSubscribePresenter

interface ILentUserInfoPresenter: ILentSubscribePresenter {

    override fun onCreate(savedInstanceState: Bundle?) { }

    override fun onStart() { }

    override fun onResume() { }

    override fun onPause() { }

    override fun onStop() { }

    override fun onDestroy() { }

    fun loadUserInfo(idUser: Int)

    fun getMyId(): Int
}
