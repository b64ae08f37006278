/*
 * Holds a group's display name and one color per pie slice.
 */
package com.syrera.habar.location.user

data class UsersLocationClusterViewModel(
    val name: String,
    val colors: List<Int>
)
