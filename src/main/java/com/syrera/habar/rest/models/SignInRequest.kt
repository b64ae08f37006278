/*
 * A login and password pair; neither field is renamed for serialization.
 */
package com.syrera.habar.rest.models

data class SignInRequest(val login: String, val password: String)
