/*
 * Reads Hijri name strings by key from a locale's resource bundle, using the default locale for
 * null; an unknown key throws MissingResourceException.
 */
package com.syrera.habar.namaz.calendar;

import java.util.Locale;
import java.util.ResourceBundle;

final class HijriNames {
    private ResourceBundle res;

    HijriNames(Locale locale){
        res=ResourceBundle.getBundle("org.arabeyes.itl.hijri.name",locale==null?Locale.getDefault():locale);
    }

    String get(String id){
        return res.getString(id);
    }
}
