/*
 * Pairs a tag's numeric id with its name as a value-compared data class.
 */
package com.syrera.habar.lent.base.model

data class LentTagModel(val id: Int, val name: String)
