package com.syrera.habar.utils.constant

object GcmConsts {

    /**
     * Kinds of push; a push names its kind by ordinal under the key "GCM_TYPE".
     */
    enum class GCM_TYPE {
        MESSAGE,
        CALL
    }
}
