// Stand-in for the Google Maps SDK (a renderer that needs the Play services app): keeps state, draws nothing.
package com.google.android.gms.maps;

/** There are no map controls to show or hide. */
public class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
