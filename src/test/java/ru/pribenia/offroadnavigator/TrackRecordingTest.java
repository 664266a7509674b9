/*
 * Presses REC on the map activity after draining the service intents that start-up left. It then
 * checks that the recording service starts, which of four fixes become TrackPoint rows and what
 * the length label shows. A second press must end the track while its Track row and points stay.
 */
package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** REC runs the GPS service and stores fixes 5 m apart under 50 m accuracy; STOP keeps the route. */
public class TrackRecordingTest extends MapTestBase {
    @Test
    public void recordFixesThenStop() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each call in the condition removes one queued intent, so the empty loop drains them and
        // the reads below see only what REC caused.
        while (app.getNextStartedService() != null || app.getNextStoppedService() != null) { }  // start-up's
        Button rec = map.findViewById(R.id.btRec);
        map.onbtRec(rec);
        String id = helper.TrackIdCurrent;
        assertNotNull(id);
        assertEquals(ServiceGPS.class.getName(), app.getNextStartedService().getComponent().getClassName());

        fix(LAT, LNG, 5);                  // stored
        fix(LAT + 3 * M, LNG, 5);          // 3 m on: skipped
        fix(LAT + 30 * M, LNG, 80);        // inaccurate: skipped
        fix(LAT + 30 * M, LNG, 5);         // stored
        assertEquals(2, count("SELECT COUNT(*) FROM TrackPoint WHERE idTrack = ?", id));
        // The label shows the 30 m between the two stored fixes, followed by the app's metre
        // string.
        assertEquals("30 " + map.getString(R.string.metre), MapsActivity.tv_record_route.getText().toString());

        map.onbtRec(rec);
        assertNull(helper.TrackIdCurrent);
        assertEquals("REC", rec.getText().toString());
        assertEquals(ServiceGPS.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(1, count("SELECT COUNT(*) FROM Track WHERE id = ?", id));
        assertEquals(2, count("SELECT COUNT(*) FROM TrackPoint WHERE idTrack = ?", id));
    }
}
