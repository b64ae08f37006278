package com.syrera.habar.rest.models

/** The code the user got for the login (phone number) and password (device id). */
data class ValidateCodeRequest(val code: String, val login: String, val password: String)
