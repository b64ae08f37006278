package com.syrera.habar.rest.models

/** The answer to a valid code: the user it signs up. */
data class AuthResponse(val user: HabarUser)
