/*
 * Gates LocationActivity.findCurrentLocation on both fine and coarse location permissions: if both
 * are held it runs at once, otherwise they are requested, and the activity must forward
 * onRequestPermissionsResult here to finish the flow.
 */
package com.syrera.habar.location;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class LocationActivityPermissionsDispatcher {
  private static final int REQUEST_FINDCURRENTLOCATION = 2;

  private static final String[] PERMISSION_FINDCURRENTLOCATION = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private LocationActivityPermissionsDispatcher() {
  }

  static void findCurrentLocationWithCheck(LocationActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_FINDCURRENTLOCATION)) {
      target.findCurrentLocation();
    } else {
      // The literal 2 equals REQUEST_FINDCURRENTLOCATION, so the switch below matches the result.
      ActivityCompat.requestPermissions(target, PERMISSION_FINDCURRENTLOCATION, 2);
    }
  }

  static void onRequestPermissionsResult(LocationActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_FINDCURRENTLOCATION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.findCurrentLocation();
        } else {
          // After a refusal, having no rationale to show means the user chose not to be asked
          // again, which is reported as not granted; otherwise it is reported as denied.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_FINDCURRENTLOCATION)) {
            target.notifyAccessLocationPermissionNotGranted();
          } else {
            target.notifyAccessLocationPermissionDenied();
          }
        }
        break;
      default:
        break;
    }
  }
}
