package com.syrera.habar.rest.models

import com.google.gson.annotations.SerializedName

/** Moves the account to this device. */
data class ChangeDeviceRequest(@SerializedName("device_id") val deviceId: String)
