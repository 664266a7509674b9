/*
 * Checks the compass in two places: the drawer dialog that shows a heading, and the map turning
 * itself in one auto-move mode. Shadow accelerometer and magnetic sensors are registered before
 * each test. Readings are pushed straight to whatever listeners are registered, so the listener
 * list also shows when the compass is running. The test walks through dialog, navigation, pause
 * and resume, then browsing in turn mode.
 */
package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.gms.maps.model.CameraPosition;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** The compass drawer item and map turning by the compass, while browsing and navigating. */
public class CompassTest extends MapTestBase {
    SensorManager sensors;
    /**
     * Maps each sensor type to the sensor added for it; sensorEvent looks sensors up here, so only
     * the two types added in addSensors have a sensor.
     */
    final SparseArray<Sensor> added = new SparseArray<>();

    @Before
    public void addSensors() {
        sensors = (SensorManager) map.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            added.put(type, ShadowSensor.newInstance(type));
            shadowOf(sensors).addSensor(added.get(type));
        }
    }

    /** Readings of a level phone facing east (azimuth 90), repeated for any smoothing. */
    void faceEast() {
        for (int i = 0; i < 100; i++) {
            sensorEvent(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
            sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, -20, 0, -40);
        }
        idle();
    }

    void sensorEvent(int type, float... values) {
        // Each event is stamped with System.nanoTime, so successive readings carry rising times.
        SensorEvent e = SensorEventBuilder.newBuilder(added.get(type), values).setTimestamp(System.nanoTime()).build();
        shadowOf(sensors).sendSensorEventToListeners(e);
    }

    /**
     * Depth-first search of the view tree, returning the first TextView whose text contains part,
     * or null when none does.
     */
    static TextView textWith(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = textWith(((ViewGroup) v).getChildAt(i), part);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void compassItemShowsHeadingAndTheCompassTurnsTheMapWhileNavigatingOrBrowsing() throws Exception {
        drawerItem(R.id.action_compass);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        faceEast();
        // A degree sign in the dialog shows that a heading was worked out from the readings.
        assertNotNull(textWith(dialog.getWindow().getDecorView(), "\u00B0"));
        dialog.dismiss();
        idle();
        // Closing the dialog must unregister the compass's sensor listeners.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        fix(LAT, LNG, 5);
        point("Camp", LAT + 500 * M, LNG, "0", "");
        map.MarkerClick(markerTitled("Camp"));
        map.onbtNavigation(null);
        controller.pause().resume();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());   // navigating, it listens again after a pause
        // A second press ends navigation, so the steps below run while browsing.
        map.onbtNavigation(null);

        map.onbtMapAutoMove(null);
        map.onbtMapAutoMove(null);     // turn mode: its compass runs
        faceEast();
        CameraPosition camera = map.mMap.getCameraPosition();
        // A bearing beyond 4 degrees shows that the map turned away from north.
        assertTrue(Math.abs(camera.bearing) > 4);
        // The camera stays centred on the position fix while it turns.
        assertEquals(LAT, camera.target.latitude, 1e-9);
    }
}
