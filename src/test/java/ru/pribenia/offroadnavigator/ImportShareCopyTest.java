/*
 * Imports a small GPX sample and checks its effects on the database and the map. It also checks
 * the files and intents that share and export actions produce, a zip copy and restore, a
 * save-and-reload round trip, a truncated file and the route id used for backup. Files are written
 * to the cache dir and handed in either by an ACTION_VIEW intent, as if the app were opened with
 * them, or as the result of the chooser a drawer item started. Output is read back from the
 * Downloads files that exports write and from the last started intent.
 */
package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** GPX import, sharing and export, the zip copy; then the GPX and backup-id rules. */
public class ImportShareCopyTest extends MapTestBase {
    /** Two points (one with a type and a name to escape), a route and an area. */
    static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + "<wpt lat=\"55.1\" lon=\"37.2\"><name>Spring &amp; \"ford\"</name><type>501</type></wpt>\n"
            + "<wpt lat=\"55.15\" lon=\"37.25\"><name>Camp</name></wpt>\n"
            + "<trk><name>Ford road</name><trkseg><trkpt lat=\"55.2\" lon=\"37.3\"><ele>120</ele></trkpt>"
            + "<trkpt lat=\"55.3\" lon=\"37.4\"/></trkseg></trk>\n"
            + "<trk><name>Field</name><type>area</type><trkseg><trkpt lat=\"55.4\" lon=\"37.5\"/>"
            + "<trkpt lat=\"55.5\" lon=\"37.5\"/><trkpt lat=\"55.5\" lon=\"37.6\"/></trkseg></trk>\n</gpx>\n";
    /**
     * The first point's name as stored once the GPX entities are decoded.
     */
    static final String SPRING = "Spring & \"ford\"";

    /**
     * Writes text as UTF-8 to a cache file and returns its file URI; DriveBackupTest uses it for
     * its sample too.
     */
    static Uri file(Context context, String name, String text) throws Exception {
        File f = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(f);
    }

    /** The file chooser started by the last drawer item returns this file. */
    void choose(Uri uri) {
        // Takes the intent started for result and requires it to be a content chooser before
        // answering it with uri.
        Intent chooser = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(map).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    void importSample() throws Exception {
        map.onNewIntent(new Intent(Intent.ACTION_VIEW, file(map, "in.gpx", GPX)));   // the app opened with a file
        idle();
    }

    /** The drawer item, then the app opened with a file. */
    @Test
    public void importFromDrawerAddsPointsRouteAndArea() throws Exception {
        drawerItem(R.id.action_import);
        choose(file(map, "in.gpx", GPX));
        // The name goes in as a bind argument, so its quotes and ampersand need no SQL escaping.
        assertEquals(1, count("SELECT COUNT(*) FROM Point WHERE name = ? AND type = 501 AND lat = 55.1 AND lng = 37.2", SPRING));
        assertEquals(2, count("SELECT COUNT(*) FROM Point"));
        assertEquals(2, count("SELECT COUNT(*) FROM TrackPoint JOIN Track ON Track.id = idTrack WHERE Track.name = 'Ford road'"));
        assertEquals(3, count("SELECT COUNT(*) FROM AreaPoint JOIN Area ON Area.id = idArea WHERE Area.name = 'Field'"));
        assertNotNull(markerTitled(SPRING));
        assertEquals(2, routeLine(str("SELECT id FROM Track")).getPoints().size());
        assertEquals(3, areaShape(str("SELECT id FROM Area")).getPoints().size());
        // The toast ends with 4, the number of objects imported: two points, one route and one
        // area.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("4"));

        // A new activity built with a VIEW intent imports the file again on start, so the two
        // points become four.
        map = Robolectric.buildActivity(MapsActivity.class, new Intent(Intent.ACTION_VIEW, file(map, "in.gpx", GPX))).setup().get();
        idle();                          // the app opened with a file
        assertEquals(4, count("SELECT COUNT(*) FROM Point"));
        map.onNewIntent(new Intent());   // every return from another screen: nothing more
        idle();
        assertEquals(4, count("SELECT COUNT(*) FROM Point"));
    }

    @Test
    public void shareExportAndOutsideLinks() throws Exception {
        importSample();
        String pkg = map.getPackageName();
        drawerItem(R.id.action_export_points_GPX);
        assertNotNull(lastStarted().getParcelableExtra(Intent.EXTRA_STREAM));
        String points = downloaded(R.string.all_points, ".gpx");
        // On export the double quotes come out as &quot; and the ampersand as &amp;.
        assertTrue(points.contains("<wpt lat=\"55.1\" lon=\"37.2\"><name>Spring &amp; &quot;ford&quot;</name><type>501</type></wpt>"));
        assertTrue(points.contains("<name>Camp</name>"));

        // Selecting the marker makes this point the subject of the point share, QR, weather and
        // navigator actions below.
        map.mMap.clickMarker(markerTitled(SPRING));
        idle();
        drawerItem(R.id.action_share_point_url);
        Intent link = lastStarted();
        assertEquals(Intent.ACTION_SEND, link.getAction());
        assertEquals(SPRING + "\nhttps://maps.google.com/?q=loc:55.1,37.2", link.getStringExtra(Intent.EXTRA_TEXT));
        map.onbtSharePoint(null);
        assertNotNull(lastStarted().getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(downloaded(R.string.default_point_name, ".gpx").contains("lat=\"55.1\" lon=\"37.2\""));
        map.onbtQR(null);
        Intent qr = lastStarted();
        assertEquals("image/png", qr.getType());
        assertNotNull(qr.getParcelableExtra(Intent.EXTRA_STREAM));
        map.onbtWhetherOnPoint(null);
        assertEquals("https://www.windy.com/55.1/37.2", lastStarted().getDataString());
        map.onbtExternalNavigatorOpen(null);
        // The geo URI ends with a label in parentheses; only its start is checked.
        assertTrue(lastStarted().getDataString().startsWith("geo:55.1,37.2?q=55.1,37.2("));

        drawerItem(R.id.action_share_app);
        assertEquals("market://details?id=" + pkg, lastStarted().getStringExtra(Intent.EXTRA_TEXT));
        drawerItem(R.id.action_check_updates);
        Intent store = lastStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + pkg, store.getDataString());
    }

    @Test
    public void zipCopyRestoresChangedData() throws Exception {
        importSample();
        drawerItem(R.id.action_copy_database);
        // The copy is named after the trimmed app name plus .zip, in the app's Downloads dir.
        File zip = new File(map.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), map.getString(R.string.app_name).trim() + ".zip");
        assertTrue(zip.exists());
        assertNotNull(lastStarted().getParcelableExtra(Intent.EXTRA_STREAM));

        // The second import brings the points to four; deleting Camp leaves three.
        importSample();   // more data, and a point deleted
        map.mMap.clickMarker(markerTitled("Camp"));
        idle();
        map.onbtDeletePoint(null);
        confirmDialog();
        assertEquals(3, count("SELECT COUNT(*) FROM Point"));

        drawerItem(R.id.action_restore_database);
        // Restoring the zip brings back the state at copy time: two points including Camp, one
        // route and one area, with Camp's marker redrawn.
        choose(Uri.fromFile(zip));
        assertEquals(2, count("SELECT COUNT(*) FROM Point"));
        assertEquals(1, count("SELECT COUNT(*) FROM Point WHERE name = 'Camp'"));
        assertEquals(1, count("SELECT COUNT(*) FROM Track"));
        assertEquals(1, count("SELECT COUNT(*) FROM Area"));
        assertNotNull(markerTitled("Camp"));
    }

    /**
     * Joins every column of every row with '|' and ends each row with a newline, so two dumps
     * compare as plain strings.
     */
    static String dump(String sql) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = lib.db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) s.append(c.getString(i)).append('|');
                s.append('\n');
            }
        }
        return s.toString();
    }

    static String data() {
        // Ordering by id and num makes the dump depend on content and order, not on the order rows
        // happen to be returned.
        return dump("SELECT name, type, lat, lng FROM Point ORDER BY id") + dump("SELECT name FROM Track")
                + dump("SELECT lat, lng, alt FROM TrackPoint ORDER BY num") + dump("SELECT name FROM Area")
                + dump("SELECT lat, lng FROM AreaPoint ORDER BY num");
    }

    @Test
    public void gpxRoundTripKeepsNamesTypesAndCoordinates() throws Exception {
        importSample();
        String before = data();
        String dir = map.getCacheDir() + "/";
        // Exports the points, the only route and the only area; count reads their single ids.
        helper.SavePointsGPX(dir + "p.gpx");
        helper.SaveSelectedRouteGPX(count("SELECT id FROM Track"), dir + "r.gpx");
        helper.SaveSelectedAreaGPX(count("SELECT id FROM Area"), dir + "a.gpx");
        // Empties all five tables, so the reimport alone must rebuild names, types, coordinates
        // and altitudes in the same order.
        for (String t : new String[]{"Point", "Track", "TrackPoint", "Area", "AreaPoint"}) lib.db.execSQL("DELETE FROM " + t);
        for (String f : new String[]{"p", "r", "a"}) helper.import_data(Uri.fromFile(new File(dir + f + ".gpx")));
        assertEquals(before, data());
    }

    @Test
    public void brokenFileAddsNothing() throws Exception {
        // Cuts the text 30 characters into the first trk element, leaving an unclosed document; no
        // point may be added, not even the two complete waypoints before the cut, and a toast must
        // be shown.
        helper.import_data(file(map, "bad.gpx", GPX.substring(0, GPX.indexOf("<trk>") + 30)));
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM Point"));
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupIdIsTheNextNewerOneOrTheLastBackedUp() throws Exception {
        importSample();
        importSample();
        // Two imports give two routes; r1 is the older id and r2 the newer.
        int r1 = count("SELECT MIN(id) FROM Track"), r2 = count("SELECT MAX(id) FROM Track");
        // For the older route the newer id is returned; for the newest route, its own id.
        assertEquals(r2, helper.getRouteBackupID(r1));
        assertEquals(r2, helper.getRouteBackupID(r2));
    }
}
