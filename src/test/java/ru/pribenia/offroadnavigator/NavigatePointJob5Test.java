package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import com.google.android.gms.maps.model.LatLng;
import org.junit.Test;

/** Job 5: navigate to a selected point (read-out, speech, arrival vibration) and stop. */
public class NavigatePointJob5Test extends MapTestBase {
    @Test
    public void navigateToPointThenStop() {
        fix(LAT, LNG, 5);
        lib.SetPoint(new LatLng(LAT + 500 * M, LNG), "0", "Camp", "0", "0", "", "", "");
        send("select_marker", str("SELECT MAX(id) FROM Point"));

        map.onbtNavigation(null);
        assertTrue(MapsActivity.Navigate);
        assertEquals("500", map.twl.getText().toString());
        assertEquals(map.getString(R.string.metre), map.twlEI.getText().toString());
        assertTrue(shadowOf(map.tts).getLastSpokenText().contains("500"));

        fix(LAT + 490 * M, LNG, 5);                     // 10 m away: arrived
        assertEquals("10", map.twl.getText().toString());
        Vibrator vibrator = (Vibrator) map.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        map.onbtNavigation(null);
        assertFalse(MapsActivity.Navigate);
        assertEquals(View.INVISIBLE, map.twl.getVisibility());
    }
}
