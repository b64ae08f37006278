/*
 * Runs ContactsFragment.updateContacts only while READ_CONTACTS is granted.
 * updateContactsWithCheck calls it directly when the permission is already held, and otherwise has
 * the fragment request it under code 3. The fragment must pass its permission result to
 * onRequestPermissionsResult, which then calls updateContacts on a grant or one of two refusal
 * callbacks.
 */
package com.syrera.habar.contacts;

import android.Manifest;
import android.support.annotation.NonNull;

import permissions.dispatcher.PermissionUtils;

final class ContactsFragmentPermissionsDispatcher {
  private static final String[] PERMISSION_UPDATECONTACTS = new String[] {
      Manifest.permission.READ_CONTACTS
  };

  private static final int REQUEST_UPDATECONTACTS = 3;

  private ContactsFragmentPermissionsDispatcher() {
  }

  static void updateContactsWithCheck(@NonNull ContactsFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_UPDATECONTACTS)) {
      target.updateContacts();
    } else {
      target.requestPermissions(PERMISSION_UPDATECONTACTS, REQUEST_UPDATECONTACTS);
    }
  }

  static void onRequestPermissionsResult(@NonNull ContactsFragment target,
      int requestCode, @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_UPDATECONTACTS:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.updateContacts();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_UPDATECONTACTS)) {
          target.readContactsPermissionNotGranted();
        } else {
          target.readContactsPermissionDenied();
        }
        break;
      default:
        break;
    }
  }
}
