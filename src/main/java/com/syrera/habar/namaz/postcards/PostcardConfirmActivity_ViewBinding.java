/*
 * Binds the five view fields of PostcardConfirmActivity to views found by id and clears them again
 * on unbind. Each lookup is required, so a layout missing any of these ids fails when the binding
 * is built rather than at first use. unbind can run only once: it nulls the stored target first
 * and throws if called again.
 */
package com.syrera.habar.namaz.postcards;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syrera.habar.R;

public class PostcardConfirmActivity_ViewBinding implements Unbinder {
  private PostcardConfirmActivity target;

  @UiThread
  public PostcardConfirmActivity_ViewBinding(PostcardConfirmActivity target) {
    // Without an explicit source view, the whole window decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PostcardConfirmActivity_ViewBinding(PostcardConfirmActivity target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image_full_view, "field 'imageView'", ImageView.class);
    target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
    target.ivSendPostCard = Utils.findRequiredViewAsType(source, R.id.ivSendPostCard, "field 'ivSendPostCard'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar_show_image, "field 'progressBar'", ProgressBar.class);
    target.editPostcardText = Utils.findRequiredViewAsType(source, R.id.edit_postcard_text, "field 'editPostcardText'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PostcardConfirmActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views.
    target.imageView = null;
    target.root = null;
    target.ivSendPostCard = null;
    target.progressBar = null;
    target.editPostcardText = null;
  }
}
