/*
 * Shows a user's avatar, name and an optional subscribe button inside an inflated constraint
 * layout. Data arrives in one of two ways: directly through refresh, or through
 * refreshFromNetwork, which asks the presenter to load the user while results come back through
 * the ILentUserInfoView callbacks. lastIdUser links the two paths by recording which user the view
 * currently stands for, and modelLoaded uses it to drop answers for any other user. Every path
 * ends in refreshView, which redraws everything from the stored model.
 */
package com.syrera.habar.lent.base.view

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.lent.base.presenter.LentUserInfoPresenter
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.ui.views.RoundedTextAvatar
import org.jetbrains.anko.onClick

class LentUserInfoView : ConstraintLayout, ILentUserInfoView {

    companion object {
        val TAG = "#HABAR ${LentUserInfoView::class.java.simpleName}"
    }

    /**
     * Last model drawn; null until refresh or a matching modelLoaded supplies one.
     */
    private var model: LentSubscriptionViewModel? = null
    internal val presenter: LentUserInfoPresenter = LentUserInfoPresenter(this)

    /**
     * Placeholder put into the avatar when the view switches to a different user, so the previous
     * user's avatar is not left showing while the new one loads.
     */
    private val modelMock = LentSubscriptionViewModel(
        0,
        " ",
        "",
        ""
    )
    /**
     * Id of the user the view currently stands for; -1 until a user is requested or refreshed.
     */
    private var lastIdUser = -1
    private var withSubscribeBtn = false

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val ta = context.theme.obtainStyledAttributes(
            attrs, R.styleable.LentUserInfoView, 0, 0
        )
        // Reads the first attribute of the LentUserInfoView styleable as the button flag,
        // defaulting to false; the other two constructors always leave it false.
        withSubscribeBtn = ta.getBoolean(0, false)
        ta.recycle()

        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_lent_user_info, this)
    }

    override fun showProgress() {}

    override fun hideProgress() {}

    override fun modelLoaded(model: LentSubscriptionViewModel) {
        // Ignores results for any user other than the one last requested. For example, after
        // refreshFromNetwork(5) then refreshFromNetwork(7), a late model with id 5 is dropped.
        if (model.id != lastIdUser) return
        this.model = model

        refreshView()
    }

    override fun subscribed() {
        // With no model yet, copy is skipped and model stays null, so refreshView only shows the
        // container.
        this.model = model?.copy(isSubscribed = true)
        refreshView()
    }

    override fun unsubscribed() {
        this.model = model?.copy(isSubscribed = false)
        refreshView()
    }

    fun refreshFromNetwork(idUser: Int) {
        // The avatar is reset only on a change of user, so reloading the same user keeps the
        // current avatar until new data arrives.
        if (lastIdUser != idUser) {
            findViewById<RoundedTextAvatar>(R.id.lent_userinfo_avatar).setModel(modelMock)
        }

        lastIdUser = idUser

        presenter.loadUserInfo(idUser)
    }

    fun refresh(newModel: LentSubscriptionViewModel) {
        model = newModel
        refreshView()

        // Updating lastIdUser means a later modelLoaded for this same id is still accepted.
        lastIdUser = newModel.id
    }

    private fun refreshView() {
        model?.let { model ->

            findViewById<RoundedTextAvatar>(R.id.lent_userinfo_avatar).setModel(model)

            findViewById<TextView>(R.id.lent_userinfo_name).text = model.name

            // The button is hidden when the flag is off or when the model's id equals the current
            // user's own id.
            if (!withSubscribeBtn || presenter.getMyId() == model.id) {
                findViewById<TextView>(R.id.lent_userinfo_subscribe_btn).makeGone()
            } else {
                // The listener is replaced on every redraw and captures this model, so a click
                // acts on the subscription state drawn last.
                findViewById<TextView>(R.id.lent_userinfo_subscribe_btn).onClick {
                    if (model.isSubscribed) presenter.unsubscribe(model.id)
                    else presenter.subscribe(model.id)
                }

                if (model.isSubscribed) {
                    findViewById<TextView>(R.id.lent_userinfo_subscribe_btn)
                        .setText(R.string.FeedUnsubscribe)
                    findViewById<TextView>(R.id.lent_userinfo_subscribe_btn)
                        .setTextColor(ContextCompat.getColor(context, R.color.white))
                    findViewById<TextView>(R.id.lent_userinfo_subscribe_btn)
                        .setBackgroundResource(R.drawable.lent_unsubscribe_btn)
                } else {
                    findViewById<TextView>(R.id.lent_userinfo_subscribe_btn)
                        .setText(R.string.FeedSubscribe)
                    findViewById<TextView>(R.id.lent_userinfo_subscribe_btn)
                        .setTextColor(ContextCompat.getColor(context, R.color.lent_primary))
                    findViewById<TextView>(R.id.lent_userinfo_subscribe_btn)
                        .setBackgroundResource(R.drawable.lent_subscribe_btn)
                }

                findViewById<TextView>(R.id.lent_userinfo_subscribe_btn).makeVisible()
            }
        }

        // The container is made visible even when model is null.
        findViewById<ConstraintLayout>(R.id.lent_userinfo_container).makeVisible()
    }
}
