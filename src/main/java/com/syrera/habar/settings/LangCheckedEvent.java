/*
 * Carries a checked language string, read and written through getCheckedLang and setCheckedLang.
 */
package com.syrera.habar.settings;

public class LangCheckedEvent {

    private String customMessage;

    public String getCheckedLang() {
        return customMessage;
    }

    public void setCheckedLang(String checkedLang) {
        customMessage = checkedLang;
    }

}
