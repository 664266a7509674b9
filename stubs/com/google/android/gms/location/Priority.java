// Stand-in for the fused location provider of Google Play services (needs the Play services app): GPS fixes from the platform LocationManager.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
