/*
 * Binds one user per row of the call list, showing a circular avatar and the full name;
 * UsersCallAdapter registers it as its only delegate.
 */
package com.syrera.habar.videocall

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.database.UserModel
import com.syrera.habar.utils.ui.transformers.CropCircleTransformation
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import com.makeramen.roundedimageview.RoundedImageView

import android.support.v7.widget.RecyclerView

class UserCallDelegate(activity: Activity) : AdapterDelegate<List<UserModel>>() {

    private val inflater: LayoutInflater

    init {
        // The inflater is taken once from the activity passed at construction.
        this.inflater = activity.layoutInflater
    }

    override fun isForViewType(items: List<UserModel>, position: Int): Boolean {
        // The list is typed as UserModel, so this delegate claims every position.
        return items[position] is UserModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(R.layout.item_user_call, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(items: List<UserModel>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        (holder as ViewHolder).bind(items[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: UserModel) = with(itemView) {
            // Loads through the application instance, crops the thumbnail to a circle, shows a
            // white account icon on failure and skips Glide's fade-in.
            Glide.with(HabarApp.getInstance())
                 .load(item.thumbnailUrl)
                 .bitmapTransform(CropCircleTransformation(HabarApp.getInstance()))
                 .error(R.drawable.ic_account_circle_white_48dp)
                 .dontAnimate()
                 .into(findViewById<RoundedImageView>(R.id.avatar))

            // fullName is shown as stored, with no fallback when it is missing.
            findViewById<TextView>(R.id.tvName).text = item.fullName
        }
    }
}
