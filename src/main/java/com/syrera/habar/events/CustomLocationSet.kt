/*
 * Carries one Boolean flag as a read-only value, with no logic.
 */
package com.syrera.habar.events

class CustomLocationSet(val customLocationEnabled: Boolean)
