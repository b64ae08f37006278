package com.syrera.habar.rest.models

/** A card the backend issued to the user; the app only lists them, reading no field. */
class Card
