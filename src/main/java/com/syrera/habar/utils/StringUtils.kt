/*
 * Text helpers for a literal "null" check, Arabic-Indic digits, numbered prefixes, file sizes,
 * hashtag extraction and URL search. They keep no state; only parseTags uses the shared divider
 * set.
 */
package com.syrera.habar.utils

import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.Patterns

import com.syrera.habar.HabarApp
import com.syrera.habar.R

object StringUtils {

  private const val NULL_TEXT = "null"
  private val TAG_DIVIDERS = charArrayOf('\n', ' ', '#', '.', ',', '!', '?', ';')

  /**
   * Compares against the four-letter string, not a Kotlin null.
   */
  fun textIsNull(text: String): Boolean = NULL_TEXT == text

  /**
   * Throws on null because of the !! operator. Non-digit characters stay as they are, so -12
   * becomes "-١٢".
   */
  fun toArabicStr(number: Int?) : String {
    val numberStr = number!!.toString()
    val arabicDigits = charArrayOf('٠', '١', '٢', '٣', '٤', '٥','٦', '٧', '٨', '٩')
    val buffr = StringBuilder()

    for (i in 0 until numberStr.length) {
      if (Character.isDigit(numberStr[i]))
        buffr.append(arabicDigits[numberStr[i] - '0'])
      else
        buffr.append(numberStr[i])
    }
    return buffr.toString()
  }

  /**
   * Builds a plain String, which drops any spans in text.
   */
  fun withIndex(text: CharSequence, index: Int) : CharSequence {
    return StringBuilder().append(index.toString()).append(". ").append(text).toString()
  }

  /**
   * Concatenating onto a Spanned keeps the spans of text.
   */
  fun withIndex(text: Spanned, index: Int) : CharSequence {
    return TextUtils.concat(Html.fromHtml("$index. "), text)
  }

  /**
   * For example, 0 gives the localized prefix plus " 1 KB", 500 gives "500 KB", 2048 gives "2.0
   * MB" and 1500000 gives "1.5 GB". The decimal separator follows the default locale.
   */
  fun createSizeString(sizeInKb: Int) : String = when {
    sizeInKb < 1 -> HabarApp.getInstance().getString(R.string.SizeOfAttachmentIfLessThan) +" 1 KB"
    1 <= sizeInKb && 999 >= sizeInKb -> "$sizeInKb KB"
    1000 <= sizeInKb && 999999 >= sizeInKb -> "%.1f".format(sizeInKb / 1024f) + " MB"
    sizeInKb >= 1000000 -> "%.1f".format(sizeInKb / 1024000f) + " GB"
    else -> "$sizeInKb KB"
  }

  // Collects hashtags of at least three characters, without the leading '#'
  fun parseTags(str: String) : List<String> {
    val result = arrayListOf<String>()
    var text = str
    var index = text.indexOf("#")
    // "#ab #abc" yields only "abc", because "ab" ends at a space after two characters and is
    // skipped.
    while (index >= 0 && text.length > 2) {
      text = text.substring(index + 1)
      val nextDividerIndex = text.indexOfAny(TAG_DIVIDERS, 0, true)
      if (nextDividerIndex > 2) {
        text.substring(0, nextDividerIndex).let (result::add)
      } else if (nextDividerIndex < 0) {
        if (text.length >= 3) {
          result.add(text)
        }
        break
      }
      // Cutting at the divider keeps a following '#', so "#abc#def" yields both "abc" and "def".
      text = text.substring(nextDividerIndex)
      index = text.indexOf("#")
    }
    return result
  }

  /**
   * Returns the first Patterns.WEB_URL match or null. A bare domain without a scheme can match.
   */
  fun searchFirstUrl(text: String): String? =
      Patterns.WEB_URL.matcher(text).run {
        if (find()) {
          group()
        } else {
          null
        }
      }

}
