/*
 * Data-restriction settings, where each constant's text is the preference key used when its
 * setting is saved.
 */
package com.syrera.habar.settings.data_restriction

enum class DataRestrictionKey(val text: String) {
    PHOTO("data_restriction_photo"),
    AUDIO("data_restriction_audio"),
    VIDEO("data_restriction_video"),
    DOCUMENT("data_restriction_document"),
    MAX_FILE_SIZE("data_restriction_max_fileSize")
}
