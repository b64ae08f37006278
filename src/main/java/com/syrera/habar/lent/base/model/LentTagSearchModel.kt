/*
 * Pairs a tag string with an integer count, compared by value.
 */
package com.syrera.habar.lent.base.model

data class LentTagSearchModel(val tag: String, val count: Int)
