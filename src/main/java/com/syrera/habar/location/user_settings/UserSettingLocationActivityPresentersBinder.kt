/*
 * Tells the MVP library how to fill UserSettingLocationActivity.presenter. It declares one field
 * entry named "presenter", of LOCAL type and with no tag, which creates a fresh
 * UserSettingLocationPresenter when one is needed and assigns it back in bind.
 */
package com.syrera.habar.location.user_settings

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

class `UserSettingLocationActivity$$PresentersBinder` : PresenterBinder<UserSettingLocationActivity>() {
    override fun getPresenterFields(): MutableList<PresenterField<UserSettingLocationActivity>> {
        val result: MutableList<PresenterField<UserSettingLocationActivity>> = mutableListOf()
        result.add(presenterBinder())
        return result
    }

    inner class presenterBinder : PresenterField<UserSettingLocationActivity>("presenter", PresenterType.LOCAL, null, UserSettingLocationPresenter::class.java) {
        override fun bind(target: UserSettingLocationActivity, presenter: MvpPresenter<*>) {
            // The cast matches the class named in the field's constructor and the type that
            // providePresenter returns.
            target.presenter = presenter as UserSettingLocationPresenter
        }

        override fun providePresenter(delegateTag: UserSettingLocationActivity): MvpPresenter<*> {
            return UserSettingLocationPresenter()
        }
    }
}
