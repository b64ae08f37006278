// Stand-in for Anko's (0.9-style) listener helpers: the top-level onClick, onLongClick and
// onCheckedChange extensions, each one a plain wrapper over the platform listener.
package org.jetbrains.anko

import android.view.View
import android.widget.CompoundButton

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener { l(it) }

fun View.onLongClick(l: (v: View?) -> Boolean) = setOnLongClickListener { l(it) }

fun CompoundButton.onCheckedChange(l: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) =
        setOnCheckedChangeListener { buttonView, isChecked -> l(buttonView, isChecked) }
