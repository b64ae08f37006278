// Stand-in for Anko's AnkoInternals: builds an activity intent whose extras are the given pairs
// and starts it.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import java.io.Serializable

object AnkoInternals {

    fun createIntent(ctx: Context, clazz: Class<out Activity>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        // Values of any type not matched below raise IllegalArgumentException in this stub, where
        // Anko throws its own AnkoException.
        params.forEach { (key, value) ->
            when (value) {
                is CharSequence -> intent.putExtra(key, value)
                is Parcelable -> intent.putExtra(key, value)
                null, is Serializable -> intent.putExtra(key, value as Serializable?)
                else -> throw IllegalArgumentException("Intent extra $key has unsupported type ${value.javaClass.name}")
            }
        }
        return intent
    }

    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) =
            ctx.startActivity(createIntent(ctx, activity, params))
}
