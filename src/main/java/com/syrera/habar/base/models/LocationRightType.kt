/*
 * The three states the allow field of LocationRightMessage can hold.
 */
package com.syrera.habar.base.models

enum class LocationRightType {
    DENIED, ALLOW_BEFORE, ALLOW
}
