/*
 * Turns the ruler on, taps a start and then two points due north, checks the length and where the
 * label sits after each later tap, and expects a second click to empty the points.
 */
package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Aim taps measure; the label (metres, then kilometres) sits on the last point; finish clears. */
public class RulerTest extends MapTestBase {
    @Test
    public void rulerMeasuresAndFinishes() {
        map.onbtRulerClick(null);
        aimOk(LAT, LNG);
        // A single point has no length to label, so the marker is still null.
        assertNull(helper.RulerMarker);
        aimOk(LAT + 500 * M, LNG);
        assertEquals(500f, helper.RouteLength(lib.RulerPoints), 5f);     // "500.0 m"
        assertEquals(lib.RulerPoints.get(1), helper.RulerMarker.getPosition());
        aimOk(LAT + 2500 * M, LNG);
        assertEquals(2500f, helper.RouteLength(lib.RulerPoints), 25f);   // "2.5 km"
        assertEquals(lib.RulerPoints.get(2), helper.RulerMarker.getPosition());
        map.onbtRulerClick(null);
        assertTrue(lib.RulerPoints.isEmpty());
    }
}
