package com.syrera.habar.rest.models

import com.google.gson.annotations.SerializedName

/** Checks the code sent for the move of the user's account to a new device. */
data class CheckDeviceRequest(@SerializedName("user_id") val userId: String, val code: String)
