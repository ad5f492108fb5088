/*
 * Bus event that carries one Locale, set at construction and read through getLocale.
 */
package com.ralvalor.safeclient.ottoobj;

import java.util.Locale;

public class LanguageEvent {
    Locale locale;

    public LanguageEvent(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
