/*
 * An avatar view that shows either a remote image loaded with Glide or, when there is no image
 * URL, the name as text over an icon. Each setModel overload copies a display name and image URL
 * from a different model into shared fields and then calls fillView. fillView picks what to show
 * from the forGroup flag and whether the URL is null or blank. Group chats never show the name
 * text and use a group icon when there is no photo or the load fails. setDefaultResource only
 * changes the error image for later non-group loads, so it must be called before setModel to
 * affect the view.
 */
package com.syrera.habar.utils.ui.views

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.Contact
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.UserModel
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel
import com.syrera.habar.utils.qb.QbDialogUtils
import com.syrera.habar.utils.ui.UiUtils
import com.quickblox.chat.model.QBDialogType
import kotlinx.android.synthetic.main.view_rouned_avatar.view.*
import org.jetbrains.anko.backgroundColor

class RoundedTextAvatar : ConstraintLayout {

    private var name: String? = null
    private var avatar: String? = null
    /**
     * Error image for non-group image loads; it can be replaced through setDefaultResource.
     */
    private var drawableResId = R.drawable.ic_account_circle_black_48dp
    /**
     * Only setModel(ChatModel) writes this flag; the other overloads leave its previous value in
     * place.
     */
    private var forGroup = false

    /**
     * Every constructor inflates the layout through init, so the child views exist before any
     * setModel call.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    fun setModel(contact: Contact) {
        // The display name comes from the contact's toString().
        name = contact.toString()
        avatar = contact.thumbnailUrl
        fillView()
    }

    fun setModel(user: UserModel) {
        name = user.fullName
        avatar = user.thumbnailUrl
        fillView()
    }

    fun setModel(comment: LentCommentViewModel) {
        name = comment.userName
        avatar = comment.userImg
        fillView()
    }

    fun setModel(lentSubscriptionModel: LentSubscriptionViewModel) {
        name = lentSubscriptionModel.name
        avatar = lentSubscriptionModel.imgUrl
        fillView()
    }

    fun setModel(chat: ChatModel) {
        // A chat counts as a group only when its type equals the GROUP code.
        forGroup = chat.type == QBDialogType.GROUP.code
        name = QbDialogUtils.getDialogName(chat)
        avatar = chat.photo
        // Private chats without a photo fall back to the other user's thumbnail
        if (avatar.isNullOrBlank() && !forGroup) {
            val id = QbDialogUtils.getDialogUserId(chat)
            // If there is no user id or no cached user, avatar stays blank or becomes null, and
            // fillView shows the name text instead.
            id?.let { avatar = UserHelper.getUserModelById(it)?.thumbnailUrl }
        }
        fillView()
    }

    fun setDefaultResource(@DrawableRes drawableResId: Int) {
        this.drawableResId = drawableResId
    }

    private fun fillView() {
        // The background and name visibility are reset on every call, so the name text shows only
        // in the non-group branch that has no image.
        rivAvatar.backgroundColor = ContextCompat.getColor(context, R.color.colorGrey)
        tvName.visibility = View.GONE
        if (forGroup) {
            if (avatar.isNullOrBlank()) {
                rivAvatar.setImageResource(R.drawable.ic_chat_group)
            } else {
                // Glide is bound to the application instance, so the load is not tied to this
                // view's activity lifecycle.
                Glide
                        .with(HabarApp.getInstance())
                        .load(avatar)
                        .asBitmap()
                        .error(R.drawable.ic_chat_group)
                        .dontAnimate()
                        .into(rivAvatar)
            }
        } else {
            if (avatar.isNullOrBlank()) {
                tvName.text = name
                tvName.visibility = View.VISIBLE
                UiUtils.setColoredIcon(rivAvatar, tvName, name)
            } else {
                // Non-group images are cached on disk in every form Glide stores, and a failed
                // load shows drawableResId.
                Glide
                        .with(HabarApp.getInstance())
                        .load(avatar)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(drawableResId)
                        .dontAnimate()
                        .into(rivAvatar)
            }
        }
    }

    private fun init() {
        // The layout is inflated into this view, so the synthetic rivAvatar and tvName properties
        // resolve to its children.
        LayoutInflater.from(context).inflate(R.layout.view_rouned_avatar, this)
    }
}
