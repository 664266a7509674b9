package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1, 2, 17, 23, 24 and 25: the start, location fixes, map kind, rotation, the banner, scale bar and switches. */
public class StartJobsTest extends MapTestBase {
    MapsActivity restart() {
        MapsActivity next = Robolectric.buildActivity(MapsActivity.class).setup().get();
        idle();
        return next;
    }

    String[] lastRequest(MapsActivity activity) {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    /** The system's answer to the last permission request. */
    void answer(String permission, int result) {
        shadowOf(map).internalCallDispatchActivityResult("@android:requestPermissions:", MapsActivity.PERMISSIONS_REQUEST_LOCATION_START,
                Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        idle();
    }

    @Test
    public void startAppliesDefaultsDrawsSavedObjectsAndKeepsTheBanner() {
        SharedPreferences settings = map.getSharedPreferences(MapsActivity.SETTINGS, Context.MODE_PRIVATE);
        assertEquals(lib.DEFAULT_TYPES, settings.getString(MapsActivity.SETTINGS_TYPES, ""));
        assertNotEquals("", settings.getString(MapsActivity.SETTINGS_DATE_RUN, ""));
        assertEquals(View.VISIBLE, map.findViewById(R.id.banner_view).getVisibility());   // the store answers unpaid

        point("Ford", LAT, LNG, "501", "");
        map.onbtAddRouteClick(null);
        aimOk(LAT, LNG);
        aimOk(LAT + 300 * M, LNG);
        map.onbtAimSaveClick(null);
        lib.SaveBoolSettings(MapsActivity.FILTER_ROUTES_SHOW, false);
        map = restart();
        assertNotNull(markerTitled("Ford"));
        for (Polyline p : map.mMap.getPolylines()) assertEquals(null, p.getTag());
        assertEquals(View.VISIBLE, map.findViewById(R.id.banner_view).getVisibility());
    }

    @Test
    public void withoutLocationItAsksForItThenForBackgroundLocation() throws Exception {
        shadowOf(map.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        map = restart();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, lastRequest(map));
        String[] background = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};

        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answer(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(background, lastRequest(map));
        answer(background[0], PackageManager.PERMISSION_DENIED);
        Object asked = shadowOf(map).getLastRequestedPermission();
        drawerItem(R.id.notification_background);
        assertNotSame(asked, asked = shadowOf(map).getLastRequestedPermission());
        assertArrayEquals(background, lastRequest(map));
        answer(background[0], PackageManager.PERMISSION_DENIED);
        map.onbtAttention(null);
        assertNotSame(asked, shadowOf(map).getLastRequestedPermission());
        assertArrayEquals(background, lastRequest(map));
    }

    @Test
    public void fixesShowAccuracyAndSpeedAndTheCameraFollowsByMode() {
        Location first = new Location(LocationManager.GPS_PROVIDER);
        first.setLatitude(LAT);
        first.setLongitude(LNG);
        first.setAccuracy(8);
        first.setSpeed(10);
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(first);
        idle();
        assertEquals("8m", map.twAccuracy.getText().toString());
        assertEquals("36", map.twSpeed.getText().toString());                 // km/h
        assertEquals(LAT, cameraLat(), 1e-9);                                 // the first fix moves the camera

        pan(LAT + 1, LNG);
        fix(LAT + 100 * M, LNG, 5);
        assertEquals(LAT + 1, cameraLat(), 1e-9);                             // manual: stays
        map.onbtMapAutoMove(null);                                            // follow
        assertEquals(LAT + 100 * M, cameraLat(), 1e-9);
        fix(LAT + 200 * M, LNG, 5);
        assertEquals(LAT + 200 * M, cameraLat(), 1e-9);
        map.onbtMapAutoMove(null);                                            // turn: still on the fix
        map.onbtMapAutoMove(null);                                            // manual
        fix(LAT + 500 * M, LNG, 5);
        assertEquals(LAT + 200 * M, cameraLat(), 1e-9);
    }

    double cameraLat() {
        return map.mMap.getCameraPosition().target.latitude;
    }

    @Test
    public void mapKindIsRemembered() throws Exception {
        drawerItem(R.id.action_map_kind);
        ListView menu = (ListView) shadowOf(map.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == R.id.action_MAP_TYPE_TERRAIN) menu.performItemClick(null, i, i);
        }
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.mMap.getMapType());
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, restart().mMap.getMapType());
    }

    @Test
    public void rotationAsksFirstWhileRecording() throws Exception {
        drawerItem(R.id.action_rotate_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, map.getRequestedOrientation());
        map.onbtRec(map.findViewById(R.id.btRec));
        drawerItem(R.id.action_rotate_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, map.getRequestedOrientation());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        confirmDialog();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, map.getRequestedOrientation());
    }

    @Test
    public void scaleBarFollowsTheCameraAndSwitchesAreRemembered() {
        pan(LAT, LNG);
        assertEquals(View.VISIBLE, map.findViewById(R.id.ScaleView).getVisibility());
        assertFalse(((TextView) map.findViewById(R.id.tvScale)).getText().toString().isEmpty());

        Switch sound = map.findViewById(R.id.sw_sound), vibro = map.findViewById(R.id.sw_vibro);
        sound.performClick();                                                 // both start on
        vibro.performClick();
        assertFalse(sound.isChecked() || vibro.isChecked());
        map = restart();
        assertFalse(((Switch) map.findViewById(R.id.sw_sound)).isChecked());
        assertFalse(((Switch) map.findViewById(R.id.sw_vibro)).isChecked());
    }
}
