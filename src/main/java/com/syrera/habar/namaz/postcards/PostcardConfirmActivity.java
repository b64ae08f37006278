/*
 * Shows one postcard image full screen, lets the user type a caption, and reports the choice by
 * posting an ImageConfirmEvent on the default EventBus before closing. The static starters put
 * either a URL string or a drawable resource id under the same "URL" extra. loadImage reads that
 * extra both ways and shows the image through Glide or straight from the resource. sendPostCard
 * can be reached from the send icon or the menu item, and it uses the loaded url to decide which
 * event to build. When the Friday reminder flag is set, a fixed file is shown and the caption and
 * send icon are hidden.
 */
package com.syrera.habar.namaz.postcards;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.syrera.habar.Constants;
import com.syrera.habar.R;
import com.syrera.habar.base.BaseActivity;
import com.syrera.habar.events.ImageConfirmEvent;
import com.syrera.habar.utils.FileUtils;

import org.greenrobot.eventbus.EventBus;

public class PostcardConfirmActivity extends BaseActivity {

    private static final int MENU = R.menu.menu_image_confirm;

    private static final int MENU_SEND_POST_CARD = R.id.menu_send_postcard;

    /**
     * Boolean intent extra. When true, loadImage shows the Friday picture from the app's root
     * directory instead of the passed image and hides the caption and send icon.
     */
    public static final String KEY_IS_NEED_OPEN_FRIDAY_REMIND = "KEY_IS_NEED_OPEN_FRIDAY_REMIND";

    /**
     * Set by loadImage. It is null when the activity was started with a drawable id, because the
     * extra then holds an int.
     */
    private String url;

    /**
     * Falls back to ic_error_white when the extra holds a String, so it only means something when
     * url is empty.
     */
    @DrawableRes
    private int drawableRes;

    @BindView(R.id.image_full_view)
    ImageView imageView;

    @BindView(R.id.progress_bar_show_image)
    ProgressBar progressBar;

    @BindView(R.id.edit_postcard_text)
    EditText editPostcardText;

    @BindView(R.id.ivSendPostCard)
    ImageView ivSendPostCard;

    @BindView(R.id.root)
    View root;

    /**
     * Same as start(Context, String) but adds FLAG_ACTIVITY_NEW_TASK, so the caller may pass a
     * non-Activity context such as the application.
     */
    public static void startActivity(Context context, String url) {
        Intent intent = new Intent(context, PostcardConfirmActivity.class);
        intent.putExtra("URL", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bound views are used right after super.onCreate, so they must already be set by
        // then.
        ivSendPostCard.setOnClickListener(v -> {
            sendPostCard();
        });
        // Tapping the image closes the soft keyboard opened for the caption.
        imageView.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) PostcardConfirmActivity.this
                    .getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MENU, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SEND_POST_CARD:
                sendPostCard();
                return true;
        }
        // Any other item, such as the navigation item, goes to the base handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initViews() {
        // The toolbar must become the support action bar before loadImage runs, because the Friday
        // branch calls getSupportActionBar() to clear the title.
        initToolbar();
        loadImage();
    }


    private void sendPostCard() {
        // With a non-empty url the event carries the url and the caption text. Otherwise it
        // carries only drawableRes, and the typed caption is not included.
        ImageConfirmEvent event = (url != null && !url.isEmpty()) ? new ImageConfirmEvent(url, editPostcardText.getText().toString()) : new ImageConfirmEvent(drawableRes);
        // finish() follows the post, so the choice reaches other screens only through the event,
        // not through an activity result.
        EventBus.getDefault().post(event);
        finish();
    }

    @Override
    protected int getResId() {
        return R.layout.activity_postcard_cofirm;
    }

    /**
     * Unlike startActivity, this adds no NEW_TASK flag, so the context is expected to be an
     * Activity.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, PostcardConfirmActivity.class);
        intent.putExtra("URL", url);
        context.startActivity(intent);
    }

    public static void start(Context context, @DrawableRes int drawableRes) {
        Intent intent = new Intent(context, PostcardConfirmActivity.class);
        // The int goes under the same "URL" key as the string starters. loadImage tells the two
        // apart by which typed read gives a real value.
        intent.putExtra("URL", drawableRes);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    private void initToolbar() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.arrow_left);
        mToolbar.setTitle(R.string.ViewPostcard);
        setSupportActionBar(mToolbar);
        // The back arrow hides the keyboard tied to the caption field and then finishes.
        mToolbar.setNavigationOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) PostcardConfirmActivity.this
                    .getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editPostcardText.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            finish();
        });

    }

    private void loadImage() {
        // A wrong-type read returns null or the given default. So for a drawable start url is
        // null, and for a URL start drawableRes is ic_error_white.
        url = getIntent().getStringExtra("URL");
        drawableRes = getIntent().getIntExtra("URL", R.drawable.ic_error_white);
        if (getIntent().getBooleanExtra(KEY_IS_NEED_OPEN_FRIDAY_REMIND, false)) {
            // The picture is a fixed friday.png under FileUtils' root directory. If it cannot be
            // loaded, Glide shows ic_error_white.
            Glide.with(this)
                    .load(FileUtils.INSTANCE.getRootDir().getAbsolutePath()+"/friday.png")
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // Returning false from both callbacks lets Glide still put the loaded
                            // image or the error drawable into imageView. The listener only hides
                            // the spinner.
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .error(R.drawable.ic_error_white)
                    .dontTransform()
                    .override(
                            Constants.PREFERRED_IMAGE_SIZE_FULL,
                            Constants.PREFERRED_IMAGE_SIZE_FULL)
                    .into(imageView);
            // The blank title and hidden caption and send icon leave a view-only screen, although
            // the menu with the send item is still inflated.
            getSupportActionBar().setTitle("");
            ivSendPostCard.setVisibility(View.GONE);
            editPostcardText.setVisibility(View.GONE);

        } else {
            // Opens the keyboard on entry so the caption can be typed right away.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            if (TextUtils.isEmpty(url)) {
                // An empty url means a drawable start, so the resource is set directly and no
                // Glide request runs.
                imageView.setImageResource(drawableRes);
            } else {
                // Both Glide branches request the same square size, PREFERRED_IMAGE_SIZE_FULL on
                // each side, with no transformation.
                Glide.with(this)
                        .load(url)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .error(R.drawable.ic_error_white)
                        .dontTransform()
                        .override(
                                Constants.PREFERRED_IMAGE_SIZE_FULL,
                                Constants.PREFERRED_IMAGE_SIZE_FULL)
                        .into(imageView);
            }
        }
    }

}
