package com.syrera.habar.rest.models

/** Asks for a sign-up code: the login is the phone number, the password the device id. */
data class AuthRequest(val login: String, val password: String)
