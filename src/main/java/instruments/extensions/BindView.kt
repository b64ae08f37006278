/*
 * Extension functions on View, Activity, Fragment and RecyclerView.ViewHolder each pass a lookup
 * lambda to required, which wraps it in ViewLazy. ViewLazy runs the lookup against the owner on
 * the first read and caches the view it finds. Later reads return the cached view, so the owner's
 * views must exist by the time of the first read.
 */
package instruments.extensions

import android.app.Activity
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Property delegates for views: `val title: TextView by bindView(R.id.title)`. The view is looked
 * up on first read, in the owner's view, and kept; a missing view throws, naming the property.
 */
fun <V : View> View.bindView(@IdRes id: Int): ReadOnlyProperty<View, V> = required(id) { findViewById(it) }

fun <V : View> Activity.bindView(@IdRes id: Int): ReadOnlyProperty<Activity, V> = required(id) { findViewById(it) }

/**
 * The lookup searches the fragment's own view, so reading the property before that view exists
 * throws at view!!.
 */
fun <V : View> Fragment.bindView(@IdRes id: Int): ReadOnlyProperty<Fragment, V> = required(id) { view!!.findViewById(it) }

fun <V : View> RecyclerView.ViewHolder.bindView(@IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
        required(id) { itemView.findViewById(it) }

/**
 * The extension Fragment.bindView compiles to the same JVM signature, bindView(Fragment, int), so
 * this overload needs its own JVM name.
 */
@JvmName("bindFragmentView")
fun <V : View> bindView(thisRef: Fragment, @IdRes id: Int): ReadOnlyProperty<Fragment, V> = thisRef.bindView(id)

@JvmName("bindViewHolderView")
fun <V : View> bindView(thisRef: RecyclerView.ViewHolder, @IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
        thisRef.bindView(id)

/**
 * The cast to V is unchecked, so a view of the wrong type fails only where the caller uses it. A
 * null result throws instead, naming the id and the property.
 */
private fun <T, V : View> required(id: Int, finder: T.(Int) -> View?) = ViewLazy { thisRef: T, property ->
    @Suppress("UNCHECKED_CAST")
    thisRef.finder(id) as V? ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
}

private class ViewLazy<T, V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private var value: Any? = null
    private var initialized = false

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (!initialized) {
            value = initializer(thisRef, property)
            initialized = true
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
