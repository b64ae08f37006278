/*
 * Gates two UsersLocationActivity methods, findCurrentLocation and
 * fetchCurrentLocationInnerForMarker, on fine and coarse location permissions. Each WithCheck
 * method runs its target at once when both are held; otherwise it requests them with its own
 * request code. The activity must forward onRequestPermissionsResult here, which uses that code to
 * resume the right method or report the refusal.
 */
package com.syrera.habar.location.user;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class UsersLocationActivityPermissionsDispatcher {
  /**
   * Codes 0 and 1 tell the two flows apart in onRequestPermissionsResult, even though both ask for
   * the same permissions.
   */
  private static final int REQUEST_FINDCURRENTLOCATION = 0;

  private static final int REQUEST_FETCHCURRENTLOCATIONINNERFORMARKER = 1;

  private static final String[] PERMISSION_FINDCURRENTLOCATION = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private static final String[] PERMISSION_FETCHCURRENTLOCATIONINNERFORMARKER = new String[] {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private UsersLocationActivityPermissionsDispatcher() {
  }

  static void findCurrentLocationWithCheck(UsersLocationActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_FINDCURRENTLOCATION)) {
      target.findCurrentLocation();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_FINDCURRENTLOCATION, REQUEST_FINDCURRENTLOCATION);
    }
  }

  static void fetchCurrentLocationInnerForMarkerWithCheck(UsersLocationActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_FETCHCURRENTLOCATIONINNERFORMARKER)) {
      target.fetchCurrentLocationInnerForMarker();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_FETCHCURRENTLOCATIONINNERFORMARKER, REQUEST_FETCHCURRENTLOCATIONINNERFORMARKER);
    }
  }

  static void onRequestPermissionsResult(UsersLocationActivity target, int requestCode,
      int[] grantResults) {
    // Unknown request codes fall to default and are ignored, so results for other requests can be
    // passed in as well.
    switch (requestCode) {
      case REQUEST_FINDCURRENTLOCATION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.findCurrentLocation();
        } else {
          // A refusal with no rationale to show means the user chose not to be asked again and is
          // reported as not granted; otherwise it is reported as denied. The marker flow below
          // does the same.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_FINDCURRENTLOCATION)) {
            target.notifyAccessLocationPermissionNotGranted();
          } else {
            target.notifyAccessLocationPermissionDenied();
          }
        }
        break;
      case REQUEST_FETCHCURRENTLOCATIONINNERFORMARKER:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.fetchCurrentLocationInnerForMarker();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_FETCHCURRENTLOCATIONINNERFORMARKER)) {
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
