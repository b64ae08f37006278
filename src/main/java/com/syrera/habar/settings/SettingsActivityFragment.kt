/*
 * The settings list screen: it forwards each row click to the host listener, shows the signed-in
 * user's name, phone and avatar, and turns the Muslim features section on or off. User data is
 * shown first from the local cache, then fetched through QBUsers, saved via UserHelper and shown
 * again in the same views. Avatar changes arrive as OnImageUpdated events, which are received only
 * between onResume and onPause while the fragment is registered on EventBus. The religion switch
 * animates the container, schedules or cancels namaz jobs and stores the choice through
 * ReligionUtils.
 */
package com.syrera.habar.settings

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import com.syrera.habar.BaseFragment
import com.syrera.habar.R
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.UserModel
import com.syrera.habar.events.OnImageUpdated
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.location.HabarLocationManager
import com.syrera.habar.utils.ReligionUtils
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.namaz.NamazNotificationHelper
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import kotlinx.android.synthetic.main.fragment_settings.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.onClick
import rx.Single

class SettingsActivityFragment : BaseFragment<SettingsMainListener>() {

    /**
     * Read once when the fragment is built; toggleMuslimContainer flips it and writes it back
     * after each toggle.
     */
    private var isReligionOn = ReligionUtils.isReligionOn()
    private val locationManager = HabarLocationManager.getInstance()

    override fun getLayout(): Int {
        return R.layout.fragment_settings
    }

    @Subscribe
    fun onImageUpdate(imageUpdated: OnImageUpdated) {
        val user = imageUpdated.user
        // Throws if the event carries a null user.
        requireView().rtAvatar.setModel(user!!)
    }

    override fun initViews() {
        requireView().settingsSignOff.onClick { mListener.onSignOffClick() }
        requireView().rtAvatar.onClick { mListener.onAvatarClick() }
        requireView().settingsNotifications.onClick { mListener.onNotificationsClick() }
        requireView().settingsChat.onClick { mListener.onChatSettingsClick() }
        requireView().settingsKoran.onClick { mListener.onKoranSettingsClick() }

        requireView().settingsLang.onClick { mListener.onKeyboardSettingsClick() }
        requireView().settingsNamaz.onClick { mListener.onNamazSettingsClick() }
        requireView().settingsDataRestriction.onClick { mListener.onDataRestrictionClick() }
        requireView().settingsLocation.onClick { mListener.onLocationSettingsClick() }

        // A click on the row is passed to the switch, so both paths flip the switch's checked
        // state and run the same toggle.
        requireView().settingsMuslimFunc.onClick {
            requireView().settingsMuslimFuncSwitch.performClick()
        }
        requireView().settingsMuslimFuncSwitch.onClick {
            toggleMuslimContainer()
        }
        // Only the on state is applied here; when it is off, the container and switch keep
        // whatever the layout gives them.
        if (isReligionOn) {
            requireView().settingsMuslimContainer.makeVisible()
            requireView().settingsMuslimFuncSwitch.isChecked = true
        }

        // Show the cached user first, then refresh it from the server
        val user = SharedPrefsHelper.getInstance().qbUser!!
        // Fills the views at once from the cached model, if one exists; the !! throws when no user
        // is stored in preferences.
        UserHelper.getUserModelById(user.id)?.let { fillView(it) }

        // A failed fetch or save goes to the empty error handler, so the cached values simply stay
        // on screen.
        Single.fromCallable {
            val user = QBUsers.getUser(SharedPrefsHelper.getInstance().qbUser!!.id).perform() as QBUser
            user
        }.flatMap { user -> UserHelper.save(user).toSingle() }
                .applySchedulers()
                .subscribe(
                        { fillView(it) },
                        { })
    }

    @SuppressLint("SetTextI18n")
    private fun fillView(user: UserModel) {
        // The fetched user can arrive after a sub page has replaced this list and its view.
        if (view == null) return
        requireView().profileName.text = user.fullName
        requireView().fragment_settings_text_view_phone.text = user.phone
        requireView().rtAvatar.setModel(user)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    private fun toggleMuslimContainer() {
        requireView().settingsMuslimContainer.pivotY = 0f
        // The container's current visibility, not isReligionOn, decides whether this click
        // collapses or expands.
        if (requireView().settingsMuslimContainer.visibility == View.VISIBLE) {
            isReligionOn = false
            NamazNotificationHelper.cancelAllNamazJobs()
            // The height is captured before the animation starts. For example, a 300px container
            // is 150px at interpolatedTime 0.5 and reaches 0 at the end, which the clamp below
            // raises to 1.
            val height = requireView().settingsMuslimContainer.height
            // Collapses the container down to 1px before hiding it
            val anim: Animation = object : Animation(context, null) {
                override fun willChangeBounds(): Boolean {
                    return true
                }

                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    val newHeight = (height * (1 - interpolatedTime)).toInt()
                    // The height never drops below 1px; the view is hidden only once
                    // onAnimationEnd runs.
                    requireView().settingsMuslimContainer.layoutParams.height = Math.max(newHeight, 1)
                    requireView().settingsMuslimContainer.requestLayout()
                }
            }
            anim.duration = 200L
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(p0: Animation?) {}

                // Sets GONE but leaves the height at 1; the expand branch overwrites it.
                override fun onAnimationEnd(p0: Animation?) {
                    requireView().settingsMuslimContainer.visibility = View.GONE
                }

                override fun onAnimationStart(p0: Animation?) {}
            })
            requireView().settingsMuslimContainer.startAnimation(anim)
        } else {
            isReligionOn = true
            // A custom location takes priority over the saved one. If both are null, no jobs are
            // scheduled, but the section is still switched on.
            val location = locationManager.getCustomLocation() ?: locationManager.getSavedLocation()
            location?.let { NamazNotificationHelper.initJobs(it) }
            // Starts the container at 1px so it appears collapsed before the animation grows it.
            requireView().settingsMuslimContainer.layoutParams.height = 1
            requireView().settingsMuslimContainer.makeVisible()
            // With no context the target height is 0, so the container stays at 0px for the whole
            // animation.
            val height = context?.resources?.getDimension(R.dimen.settingsMuslimFuncExpandedHeight) ?: 0f
            // Expands the container up to its configured height
            val anim: Animation = object : Animation(context, null) {
                override fun willChangeBounds(): Boolean {
                    return true
                }

                override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                    // For example, a 240px dimension gives 120px at the halfway point and the full
                    // 240px at the end.
                    val newHeight = (height * interpolatedTime).toInt()
                    requireView().settingsMuslimContainer.layoutParams.height = newHeight
                    requireView().settingsMuslimContainer.requestLayout()
                }
            }
            anim.duration = 200L;
            requireView().settingsMuslimContainer.startAnimation(anim)
        }
        // The choice is stored at once, before either animation finishes.
        ReligionUtils.setIsReligionOn(isReligionOn)
    }

    companion object {

        private val TAG = "#HABAR " + SettingsActivityFragment::class.java.simpleName

        /**
         * Gives the fragment an empty arguments Bundle.
         */
        fun newInstance(): SettingsActivityFragment {
            val fragment = SettingsActivityFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
