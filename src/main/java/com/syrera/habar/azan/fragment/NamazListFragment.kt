/*
 * Lists the prayer settings and forwards item taps to NamazListPresenter, which calls back into
 * navigateToAzan. The vibration switch goes straight to NamazNotificationHelper without the
 * presenter: it is filled from the saved value, and each toggle is saved at once. Navigation swaps
 * in an AzanListFragment for the chosen prayer and keeps this list on the back stack.
 */
package com.syrera.habar.azan.fragment

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.arellomobile.mvp.presenter.InjectPresenter
import com.syrera.habar.R
import com.syrera.habar.azan.NamazAdapter
import com.syrera.habar.azan.presenter.NamazListPresenter
import com.syrera.habar.azan.view.NamazListView
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.base.mvp.BaseListFragment
import com.syrera.habar.utils.namaz.NamazNotificationHelper
import com.syrera.habar.utils.namaz.NamazSettings

class NamazListFragment : BaseListFragment<NamazSettings>(), NamazListView {

	@InjectPresenter
	lateinit var presenter: NamazListPresenter

	override fun createAdapter(): RecyclerView.Adapter<*> =
			NamazAdapter(
					dataset,
					{ presenter.omItemPressed(it) }
			)

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_namaz_list, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The saved state is applied before the listener is attached, so restoring it is not
		// written back as a user change.
		this.view!!.findViewById<Switch>(R.id.fragment_azan_list_switch_vibration).isChecked =
				 NamazNotificationHelper.getNamazVibrationSettings()

		this.view!!.findViewById<Switch>(R.id.fragment_azan_list_switch_vibration).setOnCheckedChangeListener { buttonView, isChecked ->
			NamazNotificationHelper.saveNamazVibrationSettings(isChecked)
		}

	}



	override fun navigateToAzan(namaz: NamazSettings) {
		activity?.let {
			(it as? BaseActivity)?.supportActionBar?.setTitle(getString(R.string.SettingsNamazAzanTitle))
			// The fragment is swapped inside activity_main_fl_content, and addToBackStack(null)
			// lets Back return to this list.
			it.supportFragmentManager
					.beginTransaction()
					.replace(R.id.activity_main_fl_content, AzanListFragment.newInstance(namaz))
					.addToBackStack(null)
					.commit()
		}
	}

	companion object {
		fun newInstance() = NamazListFragment()
	}
}
