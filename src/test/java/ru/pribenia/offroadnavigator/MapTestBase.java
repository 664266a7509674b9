package ru.pribenia.offroadnavigator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    protected ActivityController<MapsActivity> controller;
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
        controller = Robolectric.buildActivity(MapsActivity.class).setup();
        map = controller.get();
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

    /** The app started again (a new map screen on the same data). */
    protected static MapsActivity restart() {
        MapsActivity next = Robolectric.buildActivity(MapsActivity.class).setup().get();
        idle();
        return next;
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

    /** A saved route ("Track") or area ("Area") through these lat, lng pairs, not yet drawn; returns its id. */
    protected static String saved(String table, String name, double... latLng) {
        lib.db.execSQL("INSERT INTO " + table + " (name, color) VALUES (?, -65536)", new Object[]{name});
        String id = str("SELECT MAX(id) FROM " + table);
        for (int i = 0; i < latLng.length; i += 2) {
            lib.db.execSQL("INSERT INTO " + table + "Point (id" + table + ", num, lat, lng) VALUES (?, ?, ?, ?)",
                    new Object[]{id, i / 2, latLng[i], latLng[i + 1]});
        }
        return id;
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

    /** The line of the route with this id on the map. */
    protected Polyline routeLine(String id) {
        for (Polyline p : map.mMap.getPolylines()) if (id.equals(String.valueOf(p.getTag()))) return p;
        fail("no line of route " + id);
        return null;
    }

    /** The shape of the area with this id on the map. */
    protected Polygon areaShape(String id) {
        for (Polygon p : map.mMap.getPolygons()) if (id.equals(String.valueOf(p.getTag()))) return p;
        fail("no shape of area " + id);
        return null;
    }

    /** The most recently started activity; the older ones are dropped. */
    protected Intent lastStarted() {
        Intent last = shadowOf(map).getNextStartedActivity();
        if (last == null) fail("nothing was started");
        shadowOf(map).clearNextStartedActivities();
        return last;
    }

    /** The text of the file Downloads/<the string's text><ext> that a share or export wrote. */
    protected String downloaded(int nameRes, String ext) throws Exception {
        File f = new File(map.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), map.getString(nameRes).trim() + ext);
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The user ticks the folder with this name in a folder list (of a map or an editor). */
    @SuppressWarnings("unchecked")
    protected static void pickFolder(ListView list, String name) {
        list.performItemClick(null, ((ArrayAdapter<String>) list.getAdapter()).getPosition(name), 0);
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
