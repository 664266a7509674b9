package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the auto-move button's follow mode keeps the camera on the fixes; manual leaves it. */
public class CameraFollowJob2Test extends MapTestBase {
    double cameraLat() {
        return map.mMap.getCameraPosition().target.latitude;
    }

    @Test
    public void autoMoveButtonFollowsFixesUntilManual() {
        fix(LAT, LNG, 5);
        pan(LAT + 1, LNG);
        map.onbtMapAutoMove(null);                 // manual -> follow: back to the fix
        assertEquals(LAT, cameraLat(), 1e-9);
        fix(LAT + 100 * M, LNG, 5);
        assertEquals(LAT + 100 * M, cameraLat(), 1e-9);
        map.onbtMapAutoMove(null);                 // follow -> turn: still on the fix
        assertEquals(LAT + 100 * M, cameraLat(), 1e-9);
        map.onbtMapAutoMove(null);                 // turn -> manual
        fix(LAT + 500 * M, LNG, 5);
        assertEquals(LAT + 100 * M, cameraLat(), 1e-9);
    }
}
