/*
 * Connects the presenter field of ChatSettingsAccessListActivity to Moxy. getPresenterFields
 * reports a single LOCAL field named "presenter" with no tag. Its providePresenter makes a new
 * ChatSettingsAccessListPresenter, and bind assigns the presenter Moxy passes in to the activity's
 * lateinit field. That assignment must happen before the activity reads presenter.
 */
package com.syrera.habar.location.user_settings.time

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

class `ChatSettingsAccessListActivity$$PresentersBinder` :
    PresenterBinder<ChatSettingsAccessListActivity>() {

    override fun getPresenterFields(): MutableList<PresenterField<ChatSettingsAccessListActivity>> =
        mutableListOf<PresenterField<ChatSettingsAccessListActivity>>().apply {
            add(presenterBinder())
        }

    inner class presenterBinder : PresenterField<ChatSettingsAccessListActivity>(
        "presenter",
        PresenterType.LOCAL,
        null,
        ChatSettingsAccessListPresenter::class.java
    ) {
        override fun bind(
            target: ChatSettingsAccessListActivity,
            presenter: MvpPresenter<*>?
        ) {
            // An unchecked cast: if Moxy passes null or any other presenter type, this throws
            // before the field is set.
            target.presenter = presenter as ChatSettingsAccessListPresenter
        }

        override fun providePresenter(delegated: ChatSettingsAccessListActivity?) =
            ChatSettingsAccessListPresenter()
    }
}
