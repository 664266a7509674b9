/*
 * Checks the route-following and editing rules of the helper object against small shapes laid out
 * in metres around LAT, LNG. The rules covered are which vertex a location is nearest to, how far
 * along a straight road the target may move, where a new vertex goes into a ruler line or ring,
 * which turn hint a change of direction gives, and how distances print in metric and imperial
 * units. Each test fills lib.RoutePoints or lib.RulerPoints itself before calling the helper, so
 * no test relies on data another one left.
 */
package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.location.Location;
import com.google.android.gms.maps.model.LatLng;
import org.junit.Test;

/** Rules under navigation and editing: route vertices, insertion, turn hints, units. */
public class NavigationRulesTest extends MapTestBase {
    /** About 1 m east in degrees of longitude at LAT. */
    static final double E = M / Math.cos(Math.toRadians(LAT));

    /**
     * Builds a Location with only coordinates set, so no bearing or speed reaches the helper's
     * calculations.
     */
    static Location at(double lat, double lng) {
        Location l = new Location("t");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /** 300 m north in 100 m steps, then 200 m east: an L with its corner at index 3. */
    void lRoute() {
        // Clearing first makes the route exactly these six vertices, indexes 0 to 5, whatever the
        // list held before.
        lib.RoutePoints.clear();
        // Indexes 0 to 3 step north along LNG at 0, 100, 200 and 300 m, so index 3 is the corner.
        for (int i = 0; i <= 3; i++) lib.RoutePoints.add(new LatLng(LAT + i * 100 * M, LNG));
        // Indexes 4 and 5 lie 100 and 200 m east of the corner; using E keeps metres east equal to
        // metres north.
        for (int i = 1; i <= 2; i++) lib.RoutePoints.add(new LatLng(LAT + 300 * M, LNG + i * 100 * E));
    }

    @Test
    public void nearestAndFarthestVertexOnTheRoad() {
        lRoute();
        // 110 m north is 10 m from vertex 1 and 90 m from vertex 2, so vertex 1 is the nearest.
        Location onRoute = at(LAT + 110 * M, LNG);
        assertEquals(1, helper.RouteNearestPoint(onRoute));
        assertEquals(3, helper.RouteFarthestPointOnRoad(onRoute, 1));     // straight on to the corner
        // A search that stays on the road leaves the OnRoad text in AddOnRoadDetect as a side
        // effect.
        assertEquals(map.getString(R.string.OnRoad), map.AddOnRoadDetect);
        assertEquals(3, helper.RouteFarthestPointOnRoad(at(LAT + 100 * M, LNG + 10 * E), 1));  // inside 16 m
        // 100 m west of vertex 1 is still nearest to vertex 1 but far off the line.
        Location off = at(LAT + 100 * M, LNG - 100 * E);
        assertEquals(1, helper.RouteNearestPoint(off));
        assertEquals(1, helper.RouteFarthestPointOnRoad(off, 1));          // back to the route first
        // The same field switches to the OffRoad text after the off-road search.
        assertEquals(map.getString(R.string.OffRoad), map.AddOnRoadDetect);
    }

    @Test
    public void insertionIndexesOfNewVertices() {
        // getNearestRoutePointIndex reads RulerPoints: a three-vertex line north at 0, 100 and 200
        // m.
        lib.RulerPoints.clear();
        for (int i = 0; i < 3; i++) lib.RulerPoints.add(new LatLng(LAT + i * 100 * M, LNG));
        // 50 m south of the first vertex inserts before it, at index 0.
        assertEquals(0, helper.getNearestRoutePointIndex(new LatLng(LAT - 50 * M, LNG)));
        // 150 m north, 5 m east falls between vertices 1 and 2, so it is inserted at 2.
        assertEquals(2, helper.getNearestRoutePointIndex(new LatLng(LAT + 150 * M, LNG + 5 * E)));
        // Past the last vertex the index is 3, the list size, which appends; a null position gives
        // the same.
        assertEquals(3, helper.getNearestRoutePointIndex(new LatLng(LAT + 300 * M, LNG)));
        assertEquals(3, helper.getNearestRoutePointIndex(null));
        lib.RulerPoints.clear();                                            // a 100 m square ring
        lib.RulerPoints.add(new LatLng(LAT, LNG));
        lib.RulerPoints.add(new LatLng(LAT + 100 * M, LNG));
        lib.RulerPoints.add(new LatLng(LAT + 100 * M, LNG + 100 * E));
        lib.RulerPoints.add(new LatLng(LAT, LNG + 100 * E));
        // 10 m west of the side from vertex 0 to vertex 1 inserts at 1.
        assertEquals(1, helper.getNearestAreaPointIndex(new LatLng(LAT + 50 * M, LNG - 10 * E)));
        // 10 m south of the closing side from vertex 3 back to vertex 0 inserts at 4, after the
        // last vertex, so the closing edge counts as a side of the ring.
        assertEquals(4, helper.getNearestAreaPointIndex(new LatLng(LAT - 10 * M, LNG + 50 * E)));
    }

    @Test
    public void turnHintDirections() {
        Location from = at(LAT, LNG), here = at(LAT + 100 * M, LNG);      // driving north
        // A target 200 m further north and 10 m east is almost straight ahead, giving code 0.
        assertEquals(0, helper.TurnHint(from, at(LAT + 300 * M, LNG + 10 * E), here));
        // Due west of here gives 1 and due east gives 2 while heading north.
        assertEquals(1, helper.TurnHint(from, at(LAT + 100 * M, LNG - 100 * E), here));
        assertEquals(2, helper.TurnHint(from, at(LAT + 100 * M, LNG + 100 * E), here));
        // A target behind the starting point gives 3.
        assertEquals(3, helper.TurnHint(from, at(LAT - 200 * M, LNG), here));
        assertEquals(0, helper.TurnHint(here, at(LAT, LNG + 100 * E), at(LAT + 105 * M, LNG)));  // 5 m: no hint
        // Entries are checked from index 1 upward; code 0 is the case that gives no hint above.
        for (int i = 1; i < lib.TurnHintResString.length; i++) {
            assertFalse(map.getString(lib.TurnHintResString[i]).isEmpty());
        }
    }

    @Test
    public void distanceStringsInMetricAndImperialUnits() {
        // isMetric is read on each DistanceStr call, so setting it switches units at once.
        map.isMetric = true;
        // Below 1000 m whole metres are printed; 1500 m becomes 1.5 kilometres with one decimal.
        assertEquals("850 " + map.getString(R.string.metre), helper.DistanceStr(850));
        assertEquals("1.5 " + map.getString(R.string.kilometre), helper.DistanceStr(1500));
        map.isMetric = false;
        // 100 m is 328.08 ft, printed as the whole number 328.
        assertEquals("328 " + map.getString(R.string.foot), helper.DistanceStr(100));
        // 3218.69 m at 1609.344 m per mile is 2.0 miles, printed with one decimal.
        assertEquals("2.0 " + map.getString(R.string.mile), helper.DistanceStr(3218.69f));
    }
}
