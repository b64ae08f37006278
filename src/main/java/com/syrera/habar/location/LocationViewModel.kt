package com.syrera.habar.location

import android.location.Location

/**
 * Display data for one place row; the mutable isSelected is part of data-class equality.
 */
data class LocationViewModel(val id: String, val name: String, val address: String, val icon: String, val location: Location, var isSelected: Boolean = false)
