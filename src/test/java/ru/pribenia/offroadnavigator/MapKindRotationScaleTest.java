/*
 * Covers the map kind popup, the rotate drawer item with and without recording, the scale bar, and
 * the sound and vibration switches on the map screen that MapTestBase starts. restart builds a new
 * map screen on the same data, which shows which choices are stored: the map kind and both
 * switches are expected to survive it. Rotation while recording asks first and only changes
 * orientation once the dialog is confirmed.
 */
package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The map kind menu, screen rotation, the scale bar and the sound and vibration switches. */
public class MapKindRotationScaleTest extends MapTestBase {
    /**
     * The drawer item opens the popup; this finds the row with itemId in the latest popup's list
     * and clicks it.
     */
    void mapKind(int itemId) throws Exception {
        drawerItem(R.id.action_map_kind);
        ListView menu = (ListView) shadowOf(map.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) menu.performItemClick(null, i, i);
        }
    }

    @Test
    public void mapKindIsRemembered() throws Exception {
        mapKind(R.id.action_MAP_TYPE_NORMAL_NIGHT);
        map = restart();
        assertNotNull(map.mMap.getMapStyle());                                // night: the normal map with a style
        mapKind(R.id.action_MAP_TYPE_NORMAL);
        assertNull(map.mMap.getMapStyle());
        mapKind(R.id.action_MAP_TYPE_TERRAIN);
        // Terrain is still the map type after a restart.
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, restart().mMap.getMapType());
    }

    @Test
    public void rotationAsksFirstWhileRecording() throws Exception {
        drawerItem(R.id.action_rotate_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, map.getRequestedOrientation());
        // Once recording starts, rotating needs confirmation, so the orientation stays landscape
        // until the dialog's yes turns it to portrait.
        map.onbtRec(map.findViewById(R.id.btRec));
        drawerItem(R.id.action_rotate_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, map.getRequestedOrientation());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        confirmDialog();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, map.getRequestedOrientation());
    }

    @Test
    public void scaleBarFollowsTheCameraAndSwitchesAreRemembered() {
        // A camera move must show the scale bar with some text in it.
        pan(LAT, LNG);
        assertEquals(View.VISIBLE, map.findViewById(R.id.ScaleView).getVisibility());
        assertFalse(((TextView) map.findViewById(R.id.tvScale)).getText().toString().isEmpty());

        Switch sound = map.findViewById(R.id.sw_sound), vibro = map.findViewById(R.id.sw_vibro);
        sound.performClick();                                                 // both start on
        vibro.performClick();
        assertFalse(sound.isChecked() || vibro.isChecked());
        map = restart();
        assertFalse(((Switch) map.findViewById(R.id.sw_sound)).isChecked());
        assertFalse(((Switch) map.findViewById(R.id.sw_vibro)).isChecked());
    }
}
