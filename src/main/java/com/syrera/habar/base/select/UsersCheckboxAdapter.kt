/*
 * Shows each SelectableUserModel as a row with a first-letter badge, name, avatar and a visible
 * checkbox that mirrors its isSelected flag. Tapping a row flips that flag on the model object
 * held in data, updates the checkbox and then calls onItemPressed with the model, so the list
 * passed in also holds the selection state.
 */
package com.syrera.habar.base.select

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syrera.habar.R
import com.syrera.habar.utils.ResourceUtils
import com.syrera.habar.utils.extensions.makeVisible
import kotlinx.android.synthetic.main.list_item_user.view.*

class UsersCheckboxAdapter(val data: List<SelectableUserModel>, val onItemPressed: (SelectableUserModel) -> Unit)
    : RecyclerView.Adapter<UsersCheckboxAdapter.UsersCheckboxVH>() {

    override fun onBindViewHolder(holder: UsersCheckboxVH, position: Int) {
        val userModel = data[position]
        holder.bind(userModel)
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): UsersCheckboxVH {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_user, viewGroup, false)
        return UsersCheckboxVH(view)
    }

    inner class UsersCheckboxVH(inflate: View) : RecyclerView.ViewHolder(inflate) {

        fun bind(model: SelectableUserModel) {
            val userModel = model.userModel
            // The name falls back to login when fullName is null; if both are null, the badge is
            // blank.
            val title = userModel.fullName ?: userModel.login
            itemView.text_first_char.text = title?.firstOrNull()?.toString() ?: ""
            itemView.text_user_login.text = title
            itemView.text_user_login.setTextColor(ResourceUtils.getColor(R.color.habar_text))
            itemView.checkbox_user.makeVisible()
            itemView.checkbox_user.isChecked = model.isSelected

            // The listener is set again on every bind, so a recycled holder always toggles the
            // model it is showing now.
            itemView.setOnClickListener {
                model.isSelected = !model.isSelected
                itemView.checkbox_user.isChecked = model.isSelected
                onItemPressed(model)
            }
            itemView.rtAvatar.setModel(userModel)
        }

    }

}
