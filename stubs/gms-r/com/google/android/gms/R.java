// Stand-in for the R class of Google Play services (com.google.android.gms.R). Checked-in view bindings look up the
// app's own toolbar and progress bar through it, so its ids are the app's.
package com.google.android.gms;

public final class R {
    public static final class id {
        public static final int toolbar = com.syrera.habar.R.id.toolbar;
        public static final int progressBar = com.syrera.habar.R.id.progressBar;
    }
}
