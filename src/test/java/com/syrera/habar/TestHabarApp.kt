package com.syrera.habar

import com.facebook.soloader.SoLoader

/**
 * HabarApp as Robolectric hosts it (robolectric.properties names it): Robolectric gives the app no native
 * library folder, so Fresco's SoLoader is told there is nothing to load before HabarApp starts.
 */
class TestHabarApp : HabarApp() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        super.onCreate()
    }
}
