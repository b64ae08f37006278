/*
 * Shows a list of nearby halal places from a Google places search around the device's last known
 * location, and opens a tapped place in Google Maps. Creation waits for one location fix before
 * calling fetchData, which runs getMecks. That request fills the list, and when a next-page token
 * comes back, getNextPage is posted 1.5 seconds later to add one more page and re-sort everything
 * by distance. EventBus events, received only between onStart and onStop, re-check GPS state and
 * refetch when the connection returns. The error text and the progress bar are toggled so that one
 * hides the other.
 */
package com.syrera.habar.namaz.place;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.syrera.habar.R;
import com.syrera.habar.base.BaseListActivity;
import com.syrera.habar.events.AnalyticsService;
import com.syrera.habar.events.AnalyticsService.Companion.EventsNames;
import com.syrera.habar.events.ConnectStateChanged;
import com.syrera.habar.location.HabarLocationManager;
import com.syrera.habar.location.LocationEvent;
import com.syrera.habar.rest.HabarCallback;
import com.syrera.habar.rest.models.GooglePlace;
import com.syrera.habar.rest.models.GooglePlaceResponse;
import com.syrera.habar.rest.services.HabarGoogleService;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

public class PlaceActivity extends BaseListActivity<GooglePlace> {

  private static final String TAG = "#HABAR " + PlaceActivity.class.getSimpleName();

  @BindView(R.id.textView12) TextView title;
  @BindView(R.id.imageView4) ImageView arrow;
  @BindView(R.id.toolbar) LinearLayout toolbar;
  @BindView(R.id.namaz_tv_error_msg) TextView tvErrorMsg;
  @BindView(R.id.namaz_pb_loading) ProgressBar progressBar;

  /**
   * Both requests read this manager's last location, so they depend on a fix having been obtained
   * first.
   */
  private HabarLocationManager habarLocationManager = HabarLocationManager.Companion.getInstance();

  /**
   * Holds the latest first-page response; getNextPage reads its next-page token, so it must be set
   * before that call runs.
   */
  GooglePlaceResponse googlePlaceResponse;

  @Override protected int getResId() {
    return R.layout.activity_places;
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Waits for one location fix and then loads the list; a failure shows the error's localized
    // message instead.
    subscriptions.add(
        habarLocationManager.getSingleLocation(this, false)
            .subscribe(
                location -> fetchData(),
                throwable -> showMessage(throwable.getLocalizedMessage())));

    initStatusBar();

    title.setText(R.string.PlacesHalalTitle);

    arrow.setOnClickListener((v) -> finish());
  }

  @Override protected void onStart() {
    super.onStart();

    // Registered here and unregistered in onStop, so the subscribers below only run while the
    // activity is started.
    EventBus.getDefault().register(this);

    // Refreshes the error or progress state each time the activity comes back into view.
    checkGPSEnabled();
  }

  @Override protected void onStop() {
    super.onStop();

    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onLocationEvent(LocationEvent event) {
    switch (event.getType()) {
      case STATE_CHANGED:
        checkGPSEnabled();
        break;
      // Shows the error text with whatever message it last held, because no text is set in this
      // branch.
      case DISMISS_ENABLING_GPS:
        progressBar.setVisibility(View.GONE);
        tvErrorMsg.setVisibility(View.VISIBLE);
        break;
      default: break;
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onConnectionStateChanged(ConnectStateChanged event) {
    // Retries the whole load when connectivity returns; a lost connection is ignored.
    if (event.isConnected()) fetchData();
  }

  private void checkGPSEnabled() {
    // Without GPS the location error is shown; otherwise only the spinner is shown, and the fetch
    // is started elsewhere.
    if (!habarLocationManager.isGPSEnabled(this)) {
      showNoLocationError();
    } else {
      showProgressBar();
    }
  }

  @Override protected void attachAdapter(RecyclerView recyclerView) {
    // The adapter shares mDataSet, so changes to that list are what it renders; clicks come back
    // to this activity.
    mAdapter = new PlaceAdapter(this, mDataSet);
    ((PlaceAdapter) mAdapter).setOnItemClickListener(this);

    DividerItemDecoration itemDecoration =
        new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
    itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
    recyclerView.addItemDecoration(itemDecoration);
    recyclerView.setAdapter(mAdapter);
  }

  @Override protected void fetchData() {
    // The progress container is shown only when the load was not started by a swipe refresh.
    if (!mIsSwipeRefreshing) mProgressBarContainer.setVisibility(View.VISIBLE);
    mEmptyView.setVisibility(View.INVISIBLE);

    getMecks();
  }

  @Override public void onItemClickListener(View view, GooglePlace item) {
    AnalyticsService.Companion.logEvent(EventsNames.PLACES_OPEN_MAP.getEventName());

    // Locale.ENGLISH keeps a dot as the decimal separator, and %f gives six decimals: latitude
    // 55.75, longitude 37.62 and name Cafe give geo:0,0?q=55.750000,37.620000(Cafe).
    Uri locationUri = Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(%s)",
        item.getLocation().getLatitude(), item.getLocation().getLongitude(), item.getName()));

    Intent mIntent = new Intent(Intent.ACTION_VIEW, locationUri);
    // Setting the package means only the Google Maps app can handle this view intent.
    mIntent.setPackage("com.google.android.apps.maps");

    startActivity(mIntent);
  }

  private void initStatusBar() {
    // A translucent status bar lets the window draw under it, so the toolbar gets a top margin
    // equal to the status-bar height to sit below it.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    params.setMargins(0, getStatusBarHeight(), 0, 0);
    toolbar.setLayoutParams(params);
  }

  private void getMecks() {
    try {
      showProgressBar();

      // If there is no last location yet, reading its latitude throws NullPointerException, which
      // the catch below turns into the location error.
      final Location lastLocation = habarLocationManager.getLastLocation();
      // The location is sent as "lat,lng" text, for example 43.1,131.9; the null argument is the
      // page-token slot, so this asks for the first page.
      HabarGoogleService.getPlaces(lastLocation.getLatitude() + "," + lastLocation.getLongitude(),
          "halal", "food&restrunt", null, Locale.getDefault().getLanguage())
          .enqueue(new HabarCallback<GooglePlaceResponse>() {
            @Override
            public void onResponse(Call<GooglePlaceResponse> call, Response<GooglePlaceResponse> response) {
              super.onResponse(call, response);

              ((PlaceAdapter) mAdapter).setLocation(lastLocation);

              googlePlaceResponse = response.body();
              // A response with no body, such as a non-success HTTP status, is reported as a
              // network error.
              if (googlePlaceResponse == null) {
                showNoInternetError();
                return;
              }

              updateList(googlePlaceResponse.getResults());

              // Only one further page is fetched, because getNextPage does not schedule another.
              if (googlePlaceResponse.getNext_page_token() != null) {
                new Handler().postDelayed(() -> getNextPage(), 1500);
              }
            }

            @Override
            public void onFailure(Call<GooglePlaceResponse> call, Throwable t) {
              showNoInternetError();
            }
          });
    } catch (NullPointerException e) {
      // Reached when the last location is null: the spinner is hidden and the location message is
      // shown.
      showNoLocationError();
      e.printStackTrace();
    }
  }

  private void showProgressBar() {
    tvErrorMsg.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
  }

  final void showNoInternetError() {
    tvErrorMsg.setText(R.string.NetNotReachableError);
    tvErrorMsg.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
  }

  private void showNoLocationError() {
    tvErrorMsg.setText(R.string.GeolocationNeedEnable);
    tvErrorMsg.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
  }

  /**
   * Fetches the page named by googlePlaceResponse's token, keeps places within 20 km of the
   * current last location, adds them to the adapter's list and re-sorts the whole list by
   * distance.
   */
  final void getNextPage() {
    final Location lastLocation = habarLocationManager.getLastLocation();
    HabarGoogleService.getPlaces(lastLocation.getLatitude() + "," + lastLocation.getLongitude(),
        "halal", "food&restrunt", googlePlaceResponse.getNext_page_token(),
        Locale.getDefault().getLanguage()).enqueue(new HabarCallback<GooglePlaceResponse>() {
      @Override
      public void onResponse(Call<GooglePlaceResponse> call, Response<GooglePlaceResponse> response) {
        super.onResponse(call, response);
        if (response.body() == null) return;

        List<GooglePlace> list = new LinkedList<>();
        for (GooglePlace item : response.body().getResults()) {
          // distanceTo returns metres, so places more than 20 km away are dropped; first-page
          // results are not filtered this way.
          if (item.getLocation().distanceTo(lastLocation) <= 20000) list.add(item);
        }

        // Items go straight into the list the adapter renders, so notifyDataSetChanged below is
        // what refreshes the rows.
        List<GooglePlace> data = ((PlaceAdapter) mAdapter).getItems();
        data.addAll(list);

        // Sorts ascending by distance: places at 300 m, 5 km and 1.2 km end up ordered 300 m, 1.2
        // km, 5 km.
        Collections.sort(data, (l, r) -> Float.valueOf(l.getLocation().distanceTo(lastLocation))
            .compareTo(r.getLocation().distanceTo(lastLocation)));

        mAdapter.notifyDataSetChanged();
      }

      @Override public void onFailure(Call<GooglePlaceResponse> call, Throwable t) {
        // A failure here only shows a message and keeps the rows already loaded, while a
        // first-page failure shows the network error.
        showMessage(t.getMessage());
      }
    });
  }
}
