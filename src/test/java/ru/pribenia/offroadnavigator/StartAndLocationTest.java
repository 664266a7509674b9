/*
 * Three tests on the map activity that MapTestBase provides. The first checks the defaults written
 * at start, and that objects saved before a restart are drawn again with routes filtered out. The
 * second walks the location permission requests, reading each with lastRequest and replying with
 * answer. The third feeds GPS fixes and checks the accuracy and speed texts, a single beep and
 * when the camera follows.
 */
package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

/** The start (defaults, saved objects by filter, permissions, banner) and location fixes. */
public class StartAndLocationTest extends MapTestBase {
    /**
     * Permissions named in the activity's most recent request, as Robolectric recorded it.
     */
    String[] lastRequest() {
        return shadowOf(map).getLastRequestedPermission().requestedPermissions;
    }

    /** The system's answer to the last permission request. */
    void answer(String permission, int result) {
        // Delivers the dialog result the way Robolectric routes permission results, one permission
        // with its grant code; every reply uses PERMISSIONS_REQUEST_LOCATION_START as the request
        // code.
        shadowOf(map).internalCallDispatchActivityResult("@android:requestPermissions:", MapsActivity.PERMISSIONS_REQUEST_LOCATION_START,
                Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        idle();
    }

    @Test
    public void startAppliesDefaultsDrawsSavedObjectsByKindFilterAndKeepsTheBanner() {
        SharedPreferences settings = map.getSharedPreferences(MapsActivity.SETTINGS, Context.MODE_PRIVATE);
        assertEquals(lib.DEFAULT_TYPES, settings.getString(MapsActivity.SETTINGS_TYPES, ""));
        assertNotEquals("", settings.getString(MapsActivity.SETTINGS_DATE_RUN, ""));
        assertEquals(View.VISIBLE, map.findViewById(R.id.banner_view).getVisibility());   // the store answers unpaid

        point("Ford", LAT, LNG, "501", "");
        saved("Track", "Road", LAT, LNG, LAT + 300 * M, LNG);
        String field = saved("Area", "Field", LAT, LNG, LAT + 300 * M, LNG, LAT, LNG + 300 * M);
        // With the routes filter off before the restart, the point and the three-vertex area must
        // be drawn again, while every polyline has a null tag, which is taken here as no route
        // drawn.
        lib.SaveBoolSettings(MapsActivity.FILTER_ROUTES_SHOW, false);
        map = restart();
        assertNotNull(markerTitled("Ford"));
        assertEquals(3, areaShape(field).getPoints().size());
        for (Polyline p : map.mMap.getPolylines()) assertEquals(null, p.getTag());   // no route line
        assertEquals(View.VISIBLE, map.findViewById(R.id.banner_view).getVisibility());
    }

    @Test
    public void withoutLocationItAsksForItThenForBackgroundLocation() throws Exception {
        // Both permissions are denied before restarting, so the start must ask for fine location
        // alone; background location is asked for only after fine location is granted.
        shadowOf(map.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        map = restart();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, lastRequest());
        String[] background = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};

        // Granting in the shadow as well as answering keeps the platform's permission state in
        // line with the reply the activity receives.
        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answer(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(background, lastRequest());
        answer(background[0], PackageManager.PERMISSION_DENIED);
        Object asked = shadowOf(map).getLastRequestedPermission();
        drawerItem(R.id.notification_background);
        // The assignment inside the call stores the new request in asked after comparing it with
        // the old one, so a request that was not made again would fail; the attention button below
        // is checked the same way.
        assertNotSame(asked, asked = shadowOf(map).getLastRequestedPermission());
        assertArrayEquals(background, lastRequest());
        answer(background[0], PackageManager.PERMISSION_DENIED);
        map.onbtAttention(null);
        assertNotSame(asked, shadowOf(map).getLastRequestedPermission());
        assertArrayEquals(background, lastRequest());
    }

    @Test
    public void fixesShowAccuracyAndSpeedBeepOnceAndTheCameraFollowsByMode() {
        Location first = new Location(LocationManager.GPS_PROVIDER);
        first.setLatitude(LAT);
        first.setLongitude(LNG);
        first.setAccuracy(8);
        // 10 m/s is 36 km/h, the speed text expected below.
        first.setSpeed(10);
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(first);
        idle();
        assertEquals("8m", map.twAccuracy.getText().toString());
        assertEquals("36", map.twSpeed.getText().toString());                 // km/h
        assertEquals(LAT, cameraLat(), 1e-9);                                 // the first fix moves the camera
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());         // and beeps
        assertEquals(View.GONE, map.findViewById(R.id.tvLocationSearch).getVisibility());

        // After a manual pan, the next fix leaves the camera where the pan put it, and no second
        // beep sounds.
        pan(LAT + 1, LNG);
        fix(LAT + 100 * M, LNG, 5);
        assertEquals(LAT + 1, cameraLat(), 1e-9);                             // manual: stays
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // Each press of this button steps the mode from manual to follow to turn and back to
        // manual; entering follow or turn moves the camera to the last fix at once.
        map.onbtMapAutoMove(null);                                            // follow
        assertEquals(LAT + 100 * M, cameraLat(), 1e-9);
        fix(LAT + 200 * M, LNG, 5);
        assertEquals(LAT + 200 * M, cameraLat(), 1e-9);
        pan(LAT + 1, LNG);
        map.onbtMapAutoMove(null);                                            // turn: back on the fix
        assertEquals(LAT + 200 * M, cameraLat(), 1e-9);
        map.onbtMapAutoMove(null);                                            // manual
        fix(LAT + 500 * M, LNG, 5);
        assertEquals(LAT + 200 * M, cameraLat(), 1e-9);
    }

    double cameraLat() {
        return map.mMap.getCameraPosition().target.latitude;
    }
}
