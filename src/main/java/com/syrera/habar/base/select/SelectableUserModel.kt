/*
 * Pairs a user with a mutable selection flag that starts unselected.
 */
package com.syrera.habar.base.select

import com.syrera.habar.database.UserModel

data class SelectableUserModel(val userModel: UserModel,
                               var isSelected: Boolean = false)
