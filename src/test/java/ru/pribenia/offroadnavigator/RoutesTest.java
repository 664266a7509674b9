/*
 * Walks one route through its whole life on the map screen. It draws two vertices with the aim and
 * saves them, selects the polyline, navigates along it and reverses it, edits its vertices on a
 * ruler copy, changes name, colour, description and folder in EditRouteActivity, shares it as GPX
 * and deletes it. Each step relies on the state the one before left, so the steps run in this
 * order. Track, TrackPoint and RouteFolder rows are checked after each save, and the polyline,
 * start and finish markers and info text are checked on the map.
 */
package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import com.google.android.gms.maps.model.LatLng;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Draw and save a route, select, navigate along and reverse, edit points and properties, share, delete. */
public class RoutesTest extends MapTestBase {
    @Test
    public void routeFromDrawingToDeletion() throws Exception {
        // Route drawing mode makes each aimOk add a vertex, and Save writes the new Track.
        map.onbtAddRouteClick(null);
        aimOk(LAT, LNG);
        aimOk(LAT + 300 * M, LNG);
        map.onbtAimSaveClick(null);
        String id = str("SELECT MAX(id) FROM Track");
        assertEquals(2, count("SELECT COUNT(*) FROM TrackPoint WHERE idTrack = ?", id));

        // routeLine(id) finds the polyline for the track, and clicking it selects the route with
        // the track id as its tag.
        map.mMap.clickPolyline(routeLine(id));
        assertEquals(id, String.valueOf(map.SelectedRoute.getTag()));
        assertEquals(View.VISIBLE, map.BarRoute.getVisibility());
        assertTrue(map.InfoText.getText().toString().startsWith(str("SELECT name FROM Track WHERE id = ?", id)));
        // Selecting the route loads its vertices into lib.RoutePoints, and the start and finish
        // markers sit on the first and last of them.
        LatLng first = lib.RoutePoints.get(0), last = lib.RoutePoints.get(1);
        assertEquals(first, map.Start.getPosition());
        assertEquals(last, map.Finish.getPosition());
        map.onbtChangeFavotiteRoute(null);
        assertEquals("1", str("SELECT favorite FROM Track WHERE id = ?", id));

        fix(first.latitude, first.longitude, 5);
        map.mMap.clickPolyline(routeLine(id));             // with a fix, the target is known
        map.onbtNavigation(null);
        assertTrue(MapsActivity.NavigateRoute);
        // With the fix on the first vertex, the target is the farthest vertex still on the road,
        // the same rule NavigationRulesTest checks.
        assertEquals(last.latitude, map.TargetLat, 1e-9);   // straight road: its far end
        // The second call stops navigation before the route is reversed.
        map.onbtNavigation(null);
        map.mMap.clickPolyline(routeLine(id));
        // Reversing reorders RoutePoints so the old last vertex becomes index 0, and the start
        // marker moves there.
        map.onbtReverseRouteNavigate(null);
        assertEquals(last, lib.RoutePoints.get(0));
        assertEquals(last, map.Start.getPosition());

        // Vertex editing copies the route into one ruler marker per vertex.
        map.onbtEditRoutePoints(null);
        assertEquals(2, lib.RulerMarkers.size());
        assertFalse(routeLine(id).isVisible());            // hidden while its copy is edited
        // The first vertex is dragged to 100 m south of LAT.
        map.mMap.dragMarker(lib.RulerMarkers.get(0), new LatLng(LAT - 100 * M, LNG));
        aimOk(LAT + 600 * M, LNG);                         // beyond the end: appended
        assertEquals(3, lib.RulerPoints.size());
        map.MarkerClick(lib.RulerMarkers.get(1));          // tap the middle vertex and delete it
        map.onbtAimDeleteClick(null);
        // Tapping a vertex and deleting it leaves two markers.
        assertEquals(2, lib.RulerMarkers.size());
        aimOk(LAT + 900 * M, LNG);
        map.onbtAimSaveClick(null);
        // Two vertices, one append, one deletion and another append leave 3 stored points.
        assertEquals(3, count("SELECT COUNT(*) FROM TrackPoint WHERE idTrack = ?", id));
        // Row num = 0 holds the dragged latitude, so the drag reached the database.
        assertEquals(1, count("SELECT COUNT(*) FROM TrackPoint WHERE idTrack = ? AND num = 0 AND abs(lat - ?) < 1e-9", id,
                String.valueOf(LAT - 100 * M)));                // the dragged first vertex
        assertEquals(3, map.EditRoute.getPoints().size());
        assertTrue(routeLine(id).isVisible());

        // The folder is inserted directly so the edit screen lists it.
        lib.db.execSQL("INSERT INTO Folder (name, color, sort) VALUES ('Trips', -1, 0)");
        map.mMap.clickPolyline(routeLine(id));
        map.onbtEditRoute(null);
        EditRouteActivity screen = Robolectric.buildActivity(EditRouteActivity.class, started(EditRouteActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.editText)).setText("Ridge road");
        ((EditText) screen.findViewById(R.id.editDescription)).setText("Gravel");
        screen.onbtColorClick(null);                       // blue
        pickFolder(screen.findViewById(R.id.lvFolders), "Trips");
        screen.onbtSaveClick(null);
        idle();
        // -16776961 is 0xFF0000FF as a signed int, the value of Color.BLUE.
        assertEquals("Ridge road|-16776961|Gravel", str("SELECT name || '|' || color || '|' || description FROM Track WHERE id = ?", id));
        assertEquals(1, count("SELECT COUNT(*) FROM RouteFolder JOIN Folder ON Folder.id = idFolder WHERE IdRoute = ? AND name = 'Trips'", id));
        assertEquals(Color.BLUE, routeLine(id).getColor());
        assertTrue(map.InfoText.getText().toString().startsWith("Ridge road"));

        map.onbtShareRoute(null);
        // Sharing sends an intent with a file stream, and downloaded() reads the saved route file.
        assertNotNull(lastStarted().getParcelableExtra(Intent.EXTRA_STREAM));
        String gpx = downloaded(R.string.route, ".gpx");
        // Splitting on "<trkpt " gives 4 pieces for the 3 saved vertices.
        assertTrue(gpx, gpx.contains("<trk><name>Ridge road</name>") && gpx.split("<trkpt ").length == 4);

        // After confirmation the track and its points are removed and the selection is cleared.
        map.onbtDeleteRoute(null);
        confirmDialog();
        assertEquals(0, count("SELECT COUNT(*) FROM Track WHERE id = ?", id));
        assertEquals(0, count("SELECT COUNT(*) FROM TrackPoint WHERE idTrack = ?", id));
        assertNull(map.SelectedRoute);
    }
}
