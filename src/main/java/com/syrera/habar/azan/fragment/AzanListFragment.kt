/*
 * Shows the azan choices for one prayer's settings and passes item taps, audio taps and
 * notification-setting clicks to AzanListPresenter. The NamazSettings come from the arguments
 * written by newInstance, are read through a delegate and are handed to the presenter when it is
 * created. The presenter answers through fillNotificationSettings and showNotificationSettings,
 * which rely on the fragment's view and activity.
 */
package com.syrera.habar.azan.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import com.syrera.habar.R
import com.syrera.habar.azan.AzanAdapter
import com.syrera.habar.azan.presenter.AzanListPresenter
import com.syrera.habar.azan.ui_model.AzanUiModel
import com.syrera.habar.azan.view.AzanListView
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.base.mvp.BaseListFragment
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.utils.namaz.NamazSettings
import kotlin.reflect.KProperty

class AzanListFragment : BaseListFragment<AzanUiModel>(), AzanListView {

	// Reads the settings passed to newInstance from the fragment arguments
	private val namaz: NamazSettings by BundleExtractorDelegate { thisRef: Fragment, _: KProperty<*> ->
		val value = thisRef.arguments?.get(ARG_NAMAZ)
		// A value of another type throws here; a missing argument reaches the cast below, which
		// also throws because NamazSettings is not nullable.
		if (value != null && value !is NamazSettings) {
			throw ClassCastException("Property for $ARG_NAMAZ has different class type")
		}
		value as NamazSettings
	}

	@InjectPresenter
	lateinit var presenter: AzanListPresenter

	/**
	 * Called by the presenter binder, so the arguments must already hold the settings; building
	 * the fragment through newInstance is what guarantees that.
	 */
	@ProvidePresenter
	fun providePresenter() = AzanListPresenter(namaz)

	override fun createAdapter(): RecyclerView.Adapter<*> =
			AzanAdapter(
					dataset,
					{ presenter.onAzanPressed(it) },
					{ presenter.onAudioPressed(it) }
			)

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
			inflater.inflate(R.layout.fragment_azan_list, container, false)

	override fun initViews() {
		super.initViews()
		(activity as? BaseActivity)
				?.supportActionBar
				?.setTitle(getString(R.string.AzanTitle, getString(namaz.namaz.titleResId)))

		// Both the title and the value text open the same settings choice.
		view!!.findViewById<TextView>(R.id.fragment_azan_list_text_view_title).setOnClickListener { presenter.onSettingsPressed()  }
		view!!.findViewById<TextView>(R.id.fragment_azan_list_text_view).setOnClickListener { presenter.onSettingsPressed()  }
	}

	override fun fillNotificationSettings(notificationValueResId: Int) {
		// The view!! call assumes the presenter only calls this while the fragment's view exists.
		view!!.findViewById<TextView>(R.id.fragment_azan_list_text_view).setText(notificationValueResId)
	}

	override fun showNotificationSettings(items: List<Int>, selectedItem: Int) {
		activity?.let {
			MaterialDialog.Builder(it)
					.backgroundColor(ContextCompat.getColor(it, R.color.white))
					.itemsColorRes(R.color.black)
					.run {
						// The items are string resource ids, and the titles keep their order, so a
						// dialog position maps back to the same entry in items.
						val titles = items.map { getString(it) }

						// If selectedItem is not in items, indexOf returns -1.
						items(titles)
								.itemsCallbackSingleChoice(
										items.indexOf(selectedItem),
										MaterialDialog.ListCallbackSingleChoice { dialog, itemView, which, text ->

											presenter.onSettingsSelected(which)
											// Returning true accepts the choice; the presenter
											// receives the list position, not the resource id.
											true
										}
								)
								.show()
					}
		}
	}

	companion object {
		const val TAG = "AzanListFragment"
		private const val ARG_NAMAZ = "ARG_NAMAZ"

		/**
		 * The settings are stored as Serializable so that the delegate can read them back from the
		 * arguments after the fragment is recreated.
		 */
		fun newInstance(namaz: NamazSettings) = AzanListFragment().apply {
			arguments = Bundle().apply {
				putSerializable(ARG_NAMAZ, namaz)
			}
		}
	}
}
