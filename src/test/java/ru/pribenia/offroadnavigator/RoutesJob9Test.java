package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import com.google.android.gms.maps.model.LatLng;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 9: draw and save a route, select, navigate along and reverse, edit points and properties, delete. */
public class RoutesJob9Test extends MapTestBase {
    @Test
    public void routeFromDrawingToDeletion() {
        map.onbtAddRouteClick(null);
        aimOk(LAT, LNG);
        aimOk(LAT + 300 * M, LNG);
        map.onbtAimSaveClick(null);
        String id = str("SELECT MAX(id) FROM Track");
        assertEquals(2, count("SELECT COUNT(*) FROM TrackPoint WHERE idTrack = ?", id));

        // Picked in the objects list; the map gets the same click as a tap on the line.
        send("select_route", id);
        assertEquals(id, String.valueOf(map.SelectedRoute.getTag()));
        assertEquals(View.VISIBLE, map.BarRoute.getVisibility());
        assertTrue(map.InfoText.getText().toString().startsWith(str("SELECT name FROM Track WHERE id = ?", id)));
        LatLng first = lib.RoutePoints.get(0), last = lib.RoutePoints.get(1);
        assertEquals(first, map.Start.getPosition());
        assertEquals(last, map.Finish.getPosition());
        map.onbtChangeFavotiteRoute(null);
        assertEquals("1", str("SELECT favorite FROM Track WHERE id = ?", id));

        fix(first.latitude, first.longitude, 5);
        send("select_route", id);                          // with a fix, the target is known
        map.onbtNavigation(null);
        assertTrue(MapsActivity.NavigateRoute);
        assertEquals(last.latitude, map.TargetLat, 1e-9);   // straight road: its far end
        map.onbtNavigation(null);

        send("select_route", id);
        map.onbtReverseRouteNavigate(null);
        assertEquals(last, lib.RoutePoints.get(0));
        assertEquals(last, map.Start.getPosition());

        map.onbtEditRoutePoints(null);
        assertEquals(2, lib.RulerMarkers.size());
        aimOk(LAT + 600 * M, LNG);                         // beyond the end: appended
        assertEquals(3, lib.RulerPoints.size());
        map.MarkerClick(lib.RulerMarkers.get(1));     // tap the middle vertex and delete it
        map.onbtAimDeleteClick(null);
        assertEquals(2, lib.RulerMarkers.size());
        assertEquals(1, lib.RulerMarkers.get(1).getTag());
        aimOk(LAT + 900 * M, LNG);
        map.onbtAimSaveClick(null);
        assertEquals(3, count("SELECT COUNT(*) FROM TrackPoint WHERE idTrack = ?", id));
        assertEquals(3, map.EditRoute.getPoints().size());

        send("select_route", id);
        map.onbtEditRoute(null);
        EditRouteActivity screen = Robolectric.buildActivity(EditRouteActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.editText)).setText("Ridge road");
        screen.onbtSaveClick(null);
        idle();
        assertEquals("Ridge road", str("SELECT name FROM Track WHERE id = ?", id));
        assertTrue(map.InfoText.getText().toString().startsWith("Ridge road"));

        map.onbtDeleteRoute(null);
        confirmDialog();
        assertEquals(0, count("SELECT COUNT(*) FROM Track WHERE id = ?", id));
        assertEquals(0, count("SELECT COUNT(*) FROM TrackPoint WHERE idTrack = ?", id));
        assertNull(map.SelectedRoute);
    }
}
