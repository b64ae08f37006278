/*
 * Helpers for feed items: one makes a likes count fit the current user's like state for display,
 * the other shows a report popup that opens the report screen.
 */
package com.syrera.habar.lent

import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import android.view.View
import com.syrera.habar.R
import com.syrera.habar.lent.report.view.ReportActivity

object LentUtils {
    /**
     * For example, likes 0 with isLiked true gives "1", so a liked post never shows zero. Likes -2
     * with isLiked false gives "0". Any other value is shown unchanged.
     */
    fun getCorrectLikesCount(likes: Int, isLiked: Boolean): String {
        return if (isLiked) {
            if (likes <= 0) "1" else "$likes"
        } else if (likes < 0) "0" else "$likes"
    }

    fun showReportPopupMenu(view: View, idPost: Int?, idComment: Int?, idUser: Int) {
        val menu = PopupMenu(view.context, view)
        menu.inflate(R.menu.menu_item_report)
        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (item.itemId == R.id.report) {
                    ReportActivity.startActivity(view.context, idPost, idComment, idUser)
                }
                // Returning true marks every click as handled, including items other than report.
                return true
            }
        })
        menu.show()
    }
}
