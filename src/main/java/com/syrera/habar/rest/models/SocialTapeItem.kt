package com.syrera.habar.rest.models

/** An entry of the social tape; the app only requests them, reading no field. */
class SocialTapeItem
