/*
 * Holds a HijriNames lookup made for the given locale at construction.
 */
package com.syrera.habar.namaz.calendar;

import java.util.Locale;

public class Hijri {
    private final HijriNames names;

    public Hijri(Locale locale) {
        names = new HijriNames(locale);
    }
}
