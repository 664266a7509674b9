package ru.pribenia.offroadnavigator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

/**
 * Starts the map screen with location granted and the map ready, on a fresh database, and offers the user's
 * gestures: panning the map, aim taps, location fixes, the broadcasts other screens send, dialog confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MapTestBase {
    /** About 1 m in degrees of latitude. */
    static final double M = 1 / 111195.0;
    static final double LAT = 50, LNG = 30;

    protected MapsActivity map;
    protected lib helper;

    @Before
    public void startMap() throws Exception {
        // FileProvider keeps each authority's roots in a static map, but every test has new directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Locale.setDefault(Locale.CANADA);   // English with metric units (en_US starts imperial)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        idle();
        Field f = MapsActivity.class.getDeclaredField("libHelper");
        f.setAccessible(true);
        helper = (lib) f.get(map);
    }

    @After
    public void closeDatabase() {
        // lib keeps the database and its lists in static fields; the next test starts on a fresh data dir.
        if (lib.db != null) lib.db.close();
        lib.db = null;
        lib.RulerPoints.clear();
        lib.RoutePoints.clear();
        lib.RulerMarkers.clear();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix through the map's "location" broadcast. */
    protected void fix(double lat, double lng) {
        broadcast(new Intent().putExtra("action", "location").putExtra("lat", String.valueOf(lat))
                .putExtra("lng", String.valueOf(lng)));
    }

    /** A fix as the fused location provider delivers it. */
    void fix(double lat, double lng, float accuracy) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        broadcast(new Intent().putExtra("com.google.android.location.LOCATION", l));
    }

    /** A broadcast of another screen (select_route, select_area, select_marker ...). */
    void send(String action, String id) {
        broadcast(new Intent().putExtra("action", action).putExtra("id", id));
    }

    void broadcast(Intent i) {
        map.sendBroadcast(i.setAction(MapsActivity.BROADCAST_ACTION).setPackage(map.getPackageName()));
        idle();
    }

    /** The user drags the map so its centre (and the aim) is near lat, lng. */
    void pan(double lat, double lng) {
        map.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        idle();
    }

    void aimOk(double lat, double lng) {
        pan(lat, lng);
        map.onbtAimOkClick(null);
        idle();
    }

    void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The user taps a drawer item. */
    void drawerItem(int id) throws Exception {
        Field f = MapsActivity.class.getDeclaredField("drawer");
        f.setAccessible(true);
        Drawer.Result drawer = (Drawer.Result) f.get(map);
        ListView list = drawer.getListView();
        int position = drawer.getPositionFromIdentifier(id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** A saved point (as SpyPointActivity saves one); returns its id. */
    protected String point(String name, double lat, double lng, String type, String folders) {
        lib.SetPoint(new LatLng(lat, lng), type, name, "0", "0", "", "", folders);
        return str("SELECT MAX(id) FROM Point");
    }

    protected static int count(String sql, String... args) {
        return Integer.parseInt(str(sql, args));
    }

    protected static String str(String sql, String... args) {
        Cursor c = lib.db.rawQuery(sql, args);
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    /** The point marker on the map with this title, or null. */
    protected Marker markerTitled(String title) {
        for (Marker m : map.mMap.getMarkers()) {
            if (title.equals(m.getTitle()) && m.getTag() != null) return m;
        }
        return null;
    }

    /** The next activity started (by any screen) of class cls. */
    protected Intent started(Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(map).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        fail(cls.getSimpleName() + " was not started");
        return null;
    }
}
