/*
 * Enum of input keyboards, each pairing an XML keyboard layout resource with a string resource for
 * its name. The companion lookups, by ordinal or by layout resource, fall back to Russian when
 * nothing matches. The selectable list keeps only entries flagged visible.
 */
package com.syrera.habar.keyboard

import android.support.annotation.StringRes
import android.support.annotation.XmlRes
import com.syrera.habar.R

enum class Keyboards(
    val keyboardRes: Int,
    @param:StringRes val keyboardName: Int,
    internal val isVisible: Boolean = true) {
    Russian(R.xml.ru_qwerty, R.string.lang_ru),
    English(R.xml.qwerty, R.string.lang_en),
    Am(R.xml.am_keyboard, R.string.lang_am),
    Gregoria(R.xml.georgia_keyboard, R.string.lang_georgia),
    Ukranian(R.xml.ukranian_keyboard, R.string.lang_ukranian),
    Belarus(R.xml.belarus_keyboard, R.string.lang_belarus),
    Kirgiz(R.xml.kirgiz_keyboard, R.string.lang_kirgiz),
    Tajik(R.xml.tajik_keyboard, R.string.lang_tajik),

    Kz(R.xml.kz_keyboard, R.string.lang_kz),
    Uzbek(R.xml.uzbek_keyboard, R.string.lang_uzbek),

    Az(R.xml.az_keyboard, R.string.lang_az),

    Tt(R.xml.tt_keyboard, R.string.lang_tt),
    Bashkir(R.xml.bashkir_keyboard, R.string.lang_bashkir),
    Malai_rumi(R.xml.malai_rumi_keyboard, R.string.lang_malai_rumi),


    Adugei(R.xml.adigei_keyboard, R.string.lang_adg),
    Arabic(R.xml.ar_qwerty, R.string.lang_ar),
    Turkish(R.xml.turkish_keyboard, R.string.lang_tk),
    Kalmik(R.xml.kalmik_keyboard, R.string.lang_klmk),
    Nogaisk(R.xml.nogaisk_keyboard, R.string.lang_nogaisk),
    Osetin(R.xml.osetin_keyboard, R.string.lang_osetin),
    Agul(R.xml.agul_keyboard, R.string.lang_agul),
    Dargin(R.xml.dargin_keyboard, R.string.lang_drg),
    Kabardin(R.xml.kabardin_keyboard, R.string.lang_kbrd),
    Ingush(R.xml.ingush_keyboard, R.string.lang_ingush);

    companion object {

        @JvmStatic
        fun fromOrdinal(id: Int): Keyboards {
            // Lookup depends on declaration order, so reordering or inserting entries changes
            // which keyboard an id returns. An id outside 0 to 23, such as -1, yields Russian.
            return Keyboards.values().find { it.ordinal == id } ?: Russian
        }

        @JvmStatic
        fun getKeyboardByResId(@XmlRes resId: Int): Keyboards {
            // An unknown resource id yields Russian; if two entries shared a resource, the first
            // one declared would win.
            return Keyboards.values().find { it.keyboardRes == resId } ?: Russian
        }

        @JvmStatic
        fun getKeyboardsList(): List<Keyboards> {
            // With every flag at its default, this returns all 24 keyboards in declaration order.
            return Keyboards.values().filter { it.isVisible }
        }
    }
}
