// Adds to Moxy 1.5.5 (served) the one member that the app's checked-in view states call and 1.5.5 lacks.
package com.arellomobile.mvp.viewstate

import com.arellomobile.mvp.MvpView

/** The commands already applied to [view], kept until the view is re-attached. */
fun <V : MvpView> MvpViewState<V>.getCurrentState(view: V?): MutableSet<ViewCommand<V>> =
        mViewStates.getOrPut(view) { HashSet() }
