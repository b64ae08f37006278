/*
 * Lists nearby mosques from a places search around the device's last known location, and opens a
 * tapped one in a map app. onCreate waits for one location before the first fetchData, and a
 * regained connection triggers another fetch. While started, the activity listens on the EventBus
 * for location and connection events and switches between a progress bar and an error text
 * depending on whether GPS is enabled. getMecks requests the first page and fills the list through
 * the base class. It requests one more page when the first is full and carries a token.
 */
package com.syrera.habar.namaz.meck;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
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

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

public class MecksActivity extends BaseListActivity<GooglePlace> {

    /**
     * These views are assigned by MecksActivity_ViewBinding and set back to null when it unbinds.
     */
    @BindView(R.id.toolbar)
    LinearLayout toolbar;
    @BindView(R.id.imageView4)
    ImageView arrow;
    @BindView(R.id.textView12)
    TextView title;
    @BindView(R.id.tvErrorMsg)
    TextView tvErrorMsg;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Keeps the latest first-page response; its token is read to request the second page.
     */
    private GooglePlaceResponse googlePlaceResponse;

    private HabarLocationManager habarLocationManager = HabarLocationManager.Companion.getInstance();


    @Override
    protected int getResId() {
        return R.layout.activity_places;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fetch starts only after one location has been delivered, so getMecks reads the last
        // location after that point; an error is shown as a message instead. The subscription is
        // added to subscriptions, which the base class holds.
        subscriptions.add(habarLocationManager.getSingleLocation(this, false).subscribe(
                location -> fetchData(),
                e -> showMessage(e.getLocalizedMessage())));
        initStatusBar();
        title.setText(R.string.MasjidsTitle);
        arrow.setOnClickListener(v -> finish());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events reach this activity only while it is
        // started.
        EventBus.getDefault().register(this);
        // The GPS state is checked each time the activity starts, because it may have changed
        // while the activity was stopped.
        checkGPSEnabled();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationEvent(LocationEvent event) {
        // STATE_CHANGED reruns the GPS check; DISMISS_ENABLING_GPS hides the progress bar and
        // shows the error text without changing its message.
        switch (event.getType()) {
            case STATE_CHANGED:
                checkGPSEnabled();
                break;
            case DISMISS_ENABLING_GPS:
                progressBar.setVisibility(View.GONE);
                tvErrorMsg.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStateChanged(ConnectStateChanged connectStateChanged) {
        // Only a change to connected triggers a new fetch; losing the connection is ignored here.
        if (connectStateChanged.isConnected()) {
            fetchData();
        }
    }

    private void checkGPSEnabled() {
        if (!habarLocationManager.isGPSEnabled(this)) {
            showNoLocationError();
        } else {
            showProgressBar();
        }
    }

    public void initStatusBar() {
        Window window = getWindow();
        // A translucent status bar lets the window draw under it, so the toolbar gets a top margin
        // equal to the status bar height to stay below it. The new params use wrap content in both
        // directions.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, getStatusBarHeight(), 0, 0);
        toolbar.setLayoutParams(layoutParams);
    }

    private void showProgressBar() {
        tvErrorMsg.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showNoInternetError() {
        tvErrorMsg.setText(R.string.NetNotReachableError);
        tvErrorMsg.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void showNoLocationError() {
        tvErrorMsg.setText(R.string.GeolocationNeedEnable);
        tvErrorMsg.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void attachAdapter(RecyclerView rv) {
        // The adapter gets the same list object that the base class keeps in mDataSet, and this
        // activity is its click listener.
        mAdapter = new MeckAdapter(this, this.mDataSet);
        ((MeckAdapter) mAdapter).setOnItemClickListener(this);
        DividerItemDecoration itemDecor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(getResources().getDrawable(R.drawable.divider));
        rv.addItemDecoration(itemDecor);
        rv.setAdapter(mAdapter);
    }

    @Override
    protected void fetchData() {
        // The progress container is shown only when the fetch did not come from a swipe refresh.
        if (!mIsSwipeRefreshing)
            mProgressBarContainer.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.INVISIBLE);
        getMecks();
    }


    @Override
    public void onItemClickListener(View v, GooglePlace item) {
        AnalyticsService.Companion.logEvent(EventsNames.MECKS_OPEN_MAP.getEventName());
        // Locale.ENGLISH keeps a dot as the decimal separator, and %f gives six decimals, so
        // latitude 41.0, longitude 29.0 and the name A give geo:0,0?q=41.000000,29.000000(A).
        Uri gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(%s)",
                item.getLocation().getLatitude(),
                item.getLocation().getLongitude(),
                item.getName()));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Setting the package sends the intent only to that one maps app.
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    public void getMecks() {
        try {
            showProgressBar();
            // A NullPointerException while building the request, such as one from a null last
            // location, is caught below and only printed, so no request is sent.
            Location lastLocation = habarLocationManager.getLastLocation();
            // The location is sent as "lat,lng", e.g. "41.0,29.0". getLanguage gives the
            // language code of the default locale, such as "en".
            HabarGoogleService.getPlaces(lastLocation.getLatitude() + "," + lastLocation.getLongitude(), "mosque", "mosque", null, Locale.getDefault().getLanguage()).enqueue(
                    new HabarCallback<GooglePlaceResponse>() {
                        @Override
                        public void onResponse(Call<GooglePlaceResponse> call, Response<GooglePlaceResponse> response) {
                            super.onResponse(call, response);
                            ((MeckAdapter) mAdapter).setLocation(lastLocation);
                            googlePlaceResponse = response.body();
                            // A response without a body is shown as a network error.
                            if (googlePlaceResponse == null) {
                                showNoInternetError();
                                return;
                            }
                            updateList(googlePlaceResponse.getResults());
                            // A full page of results with a token means the next page can be requested with its token
                            if (googlePlaceResponse.getResults().size() < 20 || googlePlaceResponse.getNext_page_token() == null)
                                return;
                            // The second page uses the same location and filters plus the token,
                            // and its results are appended through addItems.
                            HabarGoogleService.getPlaces(lastLocation.getLatitude() + "," + lastLocation.getLongitude(), "mosque", "mosque", googlePlaceResponse.getNext_page_token(), Locale.getDefault().getLanguage()).enqueue(
                                    new HabarCallback<GooglePlaceResponse>() {
                                        @Override
                                        public void onResponse(Call<GooglePlaceResponse> call, Response<GooglePlaceResponse> response) {
                                            super.onResponse(call, response);
                                            // A missing body on the second page is ignored, and
                                            // the first page stays shown.
                                            if (response.body() != null)
                                                addItems(response.body().getResults());
                                        }

                                        @Override
                                        public void onFailure(Call<GooglePlaceResponse> call, Throwable t) {
                                            showNoInternetError();
                                        }
                                    }
                            );
                        }

                        @Override
                        public void onFailure(Call<GooglePlaceResponse> call, Throwable t) {
                            // A failed first request shows the network error text and hides the
                            // progress bar.
                            showNoInternetError();
                        }
                    }
            );
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
