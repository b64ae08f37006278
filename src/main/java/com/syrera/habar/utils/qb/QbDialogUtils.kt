package com.syrera.habar.utils.qb

import android.util.Log
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.UserHelper
import com.syrera.habar.utils.SharedPrefsHelper
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.quickblox.users.model.QBUser

/**
 * Names, occupants and creation of dialogs. "Me" is the user stored in SharedPrefsHelper.
 */
object QbDialogUtils {
    private val TAG = "#HABAR " + QbDialogUtils::class.java.simpleName
    private const val OCCUPANT_IDS_DELIMITER = ","

    /** One user gives a private dialog, more give a group; the server adds the creator. */
    fun createDialog(users: List<QBUser>, name: String? = null, avatar: String? = null): QBChatDialog =
            QBChatDialog().apply {
                // One other user and no group name make a private chat; the list may hold me too.
                val me = SharedPrefsHelper.getInstance().qbUserId
                type = if (users.count { it.id != me } == 1 && name == null) QBDialogType.PRIVATE else QBDialogType.GROUP
                setOccupantsIds(users.map { it.id })
                this.name = name
                photo = avatar
            }

    fun getOccupantsWithoutMe(chat: ChatModel): List<Int> {
        val myId = SharedPrefsHelper.getInstance().qbUserId
        return chat.occupants.filter { it != myId }
    }

    /** The other user of a private chat, or null if there is none. */
    fun getDialogUserId(chat: ChatModel): Int? = getOccupantsWithoutMe(chat).firstOrNull()

    /** A group's own name; for a private chat the other user's name, else the stored chat name. */
    fun getDialogName(chat: ChatModel): String {
        if (chat.type == QBDialogType.GROUP.code) return chat.name.orEmpty()
        return getDialogUserId(chat)?.let { userName(it) } ?: chat.name.orEmpty()
    }

    /** The names of the other occupants, comma-separated. */
    fun getDialogUsers(chat: ChatModel): String =
            getOccupantsWithoutMe(chat).mapNotNull { userName(it) }.joinToString(", ")

    /** A stored user's name; the chat list's load stores the users of its chats. */
    private fun userName(id: Int): String? =
            UserHelper.getUserModelById(id)?.let { it.fullName ?: it.login }

    /** Users of the new list that are not occupants yet. */
    fun getAddedUsers(dialog: QBChatDialog, users: List<QBUser>): List<QBUser> =
            users.filter { it.id !in dialog.occupants }

    /** Occupants missing from the new list, as users with only their id set. */
    fun getRemovedUsers(dialog: QBChatDialog, users: List<QBUser>): List<QBUser> {
        val ids = users.map { it.id }
        return dialog.occupants.filter { it !in ids }.map { QBUser(it) }
    }

    fun logDialogUsers(dialog: QBChatDialog) {
        Log.v(TAG, "dialog ${dialog.dialogId} occupants: ${dialog.occupants}")
    }

    fun logUsers(users: List<QBUser>) {
        users.forEach { Log.v(TAG, "user ${it.id}: ${it.fullName}") }
    }

    fun getOccupantsIdsStringFromList(ids: Collection<Int>): String = ids.joinToString(OCCUPANT_IDS_DELIMITER)

    fun getOccupantsIdsListFromString(ids: String): List<Int> =
            ids.split(OCCUPANT_IDS_DELIMITER).filter { it.isNotBlank() }.map { it.trim().toInt() }
}
