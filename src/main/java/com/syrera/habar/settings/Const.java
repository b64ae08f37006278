/*
 * Holds integer codes for the settings screens: which setting is meant, the namaz calculation
 * type, the Asr method, high-latitude handling and chat font size, plus default FAJR and ISHA
 * angles.
 */
package com.syrera.habar.settings;

public class Const {
    /**
     * These codes (0 to 3) overlap the option values in the nested classes, so only the context
     * tells whether a number names a setting or an option.
     */
    public static final int SETTINGS_NAMAZ_CALC_TYPE=0;
    public static final int SETTINGS_NAMAZ_ASR=1;
    public static final int SETTINGS_NAMAZ_HIGHT_LATS=2;
    public static final int SETTINGS_CHAT_FONT_TYPE=3;


    public static class CustomAnglesDefaultValues {
        public static final float FAJR=16;
        public static final float ISHA=15;
    }

    public static class NamazCalcType {
        public static final int CUSTOM_ANGLES=0;
        public static final int JAFARI=1;
        public static final int KARACHI=2;
        public static final int MWL=3;
        public static final int MAKKAH=4;
        public static final int EGYPT=5;
        public static final int TEHRAN=6;

    }
    public static class NamazCalcAsrType {
        public static final int STANDARD=0;
        public static final int HANAFI=1;
    }
    public static class NamazCalcHighLatsType {
        public static final int ANGLE_METHOD=0;
        public static final int MIDNIGHT=1;
        public static final int ONE_SEVENTH=2;
    }

    public static class FontSize {
        public static final int SMALL=0;
        public static final int DEFAULT=1;
        public static final int LARGE=2;
    }

}
