/*
 * Serializable wrapper that carries a list of CallModel entries.
 */
package com.syrera.habar.calls

import java.io.Serializable

data class ListOfCallModel(val calls: List<CallModel>) : Serializable
