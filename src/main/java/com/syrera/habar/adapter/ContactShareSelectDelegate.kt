/*
 * Renders each SelectContactViewModel row in a contact picker for sharing. onCreateViewHolder
 * inflates the row and gives its ViewHolder the share type. onBindViewHolder passes the row's
 * model and the click callback to bind. bind sets the selected badge, the avatar, the name, and an
 * email or phone subtitle chosen by type. Tapping an unselected row marks its model selected,
 * shows the badge and calls onClick once. Tapping a row that is already selected does nothing.
 */
package com.syrera.habar.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.database.Contact
import com.syrera.habar.database.SelectContactViewModel
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.ui.views.RoundedTextAvatar
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import com.makeramen.roundedimageview.RoundedImageView

class ContactShareSelectDelegate(activity: Activity,
                                 val onClick: (Contact) -> Unit,
                                 val type: ContactShareType) : AdapterDelegate<List<SelectContactViewModel>>() {
    
    private val inflater: LayoutInflater = activity.layoutInflater
    
    /**
     * Returns true for every position, so this delegate takes all rows of the list.
     */
    override fun isForViewType(items: List<SelectContactViewModel>, position: Int): Boolean = true
    
    override fun onBindViewHolder(items: List<SelectContactViewModel>,
                                  position: Int,
                                  holder: RecyclerView.ViewHolder,
                                  payloads: MutableList<Any>) {
        (holder as ViewHolder).bind(items[position], onClick)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val itemView: View = inflater.inflate(R.layout.item_select_contact_for_share, parent, false)
        return ContactShareSelectDelegate.ViewHolder(itemView, type)
    }
    
    class ViewHolder(itemView: View, val type: ContactShareType) : RecyclerView.ViewHolder(itemView) {
        
        fun bind(contactViewModel: SelectContactViewModel, onClick: (Contact) -> Unit) {
            
            val imageViewAvatarSelected = itemView.findViewById<RoundedImageView>(R.id.item_select_contact_for_share_image_avatar_selected)
            
            // Visibility is set on every bind because holders are reused, so a recycled row must
            // not keep the badge of an earlier contact.
            imageViewAvatarSelected.visibility = if (contactViewModel.selected) View.VISIBLE else View.GONE
            
            val contact = contactViewModel.contact

            itemView
                    .findViewById<RoundedTextAvatar>(R.id.item_select_contact_for_share_image_avatar)
                    .setModel(contact)

            itemView
                    .findViewById<TextView>(R.id.item_select_contact_for_share_text_view_name)
                    .text = contact.toString()
            
            // The subtitle follows the share type: email for EMAIL, phone for PHONE. The when
            // covers both entries, so it needs no else branch.
            itemView
                    .findViewById<TextView>(R.id.item_select_contact_for_share_text_view_subtitle)
                    .text = when (type) {
                        ContactShareType.EMAIL -> contact.email
                        ContactShareType.PHONE -> contact.phone
                    }
            
            itemView.setOnClickListener {
                // This guard makes selection one-way here: a second tap neither unselects the row
                // nor repeats onClick.
                if (!contactViewModel.selected) {
                    contactViewModel.selected = true
                    itemView.findViewById<RoundedImageView>(R.id.item_select_contact_for_share_image_avatar_selected).makeVisible()
                    onClick(contact)
                }
            }
        }
    }
}
