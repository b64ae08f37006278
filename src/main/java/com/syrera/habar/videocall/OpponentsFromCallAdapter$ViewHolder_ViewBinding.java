/*
 * Looks up the item view's children by id and assigns them to the ViewHolder's fields, then nulls
 * those fields on unbind. One instance serves one holder and can be unbound only once.
 */
package com.syrera.habar.videocall;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syrera.habar.R;
import com.quickblox.videochat.webrtc.view.QBRTCSurfaceView;

public class OpponentsFromCallAdapter$ViewHolder_ViewBinding implements Unbinder {
  private OpponentsFromCallAdapter.ViewHolder target;

  @UiThread
  public OpponentsFromCallAdapter$ViewHolder_ViewBinding(OpponentsFromCallAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each required lookup throws, naming the field in its message, if the id is absent from the
    // layout or the view has a different type.
    target.opponentView = Utils.findRequiredViewAsType(source, R.id.opponentView, "field 'opponentView'", QBRTCSurfaceView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar_adapter, "field 'progressBar'", ProgressBar.class);
    target.opponentName = Utils.findRequiredViewAsType(source, R.id.opponentName, "field 'opponentName'", TextView.class);
    target.keep = Utils.findRequiredViewAsType(source, R.id.keep, "field 'keep'", ImageView.class);
    target.backgroundOverlay = Utils.findRequiredView(source, R.id.backgroundOverlay, "field 'backgroundOverlay'");
  }

  @Override
  @CallSuper
  public void unbind() {
    OpponentsFromCallAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means a second unbind() call hits the check above and
    // throws instead of silently repeating.
    this.target = null;

    target.opponentView = null;
    target.progressBar = null;
    target.opponentName = null;
    target.keep = null;
    target.backgroundOverlay = null;
  }
}
