/*
 * Shows chats as rows with a first-letter badge, name, avatar and a checkbox mirroring each
 * model's isSelected flag. onCreateViewHolder inflates list_item_user, and onBindViewHolder passes
 * the model at that position to ViewHolder.bind, which fills the views and installs a click
 * listener. A tap flips isSelected on the model itself, updates the checkbox, then calls
 * onItemPressed; because bind reads the flag back, the choice survives row recycling.
 */
package com.syrera.habar.base.select

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.utils.ResourceUtils
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.ui.views.RoundedTextAvatar

class ChatCheckboxAdapter(val data: List<SelectableChatModel>, val onItemPressed: (SelectableChatModel) -> Unit) :
        RecyclerView.Adapter<ChatCheckboxAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position])
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ChatCheckboxAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_user, viewGroup, false))
    }


    inner class ViewHolder(inflate: View) : RecyclerView.ViewHolder(inflate) {
        fun bind(model: SelectableChatModel) {
            with(itemView) {

                val chatModel = model.chatModel
                val name = chatModel.name
                // A null or empty name leaves the badge blank instead of failing; "Bob" shows "B".
                itemView.findViewById<TextView>(R.id.text_first_char).text = name?.firstOrNull()?.toString() ?: ""
                itemView.findViewById<TextView>(R.id.text_user_login).text = name
                itemView.findViewById<TextView>(R.id.text_user_login).setTextColor(ResourceUtils.getColor(R.color.habar_text))
                itemView.findViewById<CheckBox>(R.id.checkbox_user).makeVisible()

                // Set on every bind because a recycled row still carries the previous item's
                // checked state.
                itemView.findViewById<CheckBox>(R.id.checkbox_user).isChecked = model.isSelected

                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The model is changed in place, so the data list passed in records the
                        // selection.
                        model.isSelected = !model.isSelected
                        itemView.findViewById<CheckBox>(R.id.checkbox_user).isChecked = model.isSelected
                        onItemPressed.invoke(model)
                    }

                })
                itemView.findViewById<RoundedTextAvatar>(R.id.rtAvatar).setModel(chatModel)
            }
        }
    }
}
