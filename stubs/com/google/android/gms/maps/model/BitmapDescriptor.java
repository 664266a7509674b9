// Stand-in for the Google Maps SDK (a renderer that needs the Play services app): keeps state, draws nothing.
package com.google.android.gms.maps.model;

/** A marker icon; the stand-in never draws it. */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
