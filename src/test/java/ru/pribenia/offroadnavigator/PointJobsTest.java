package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Jobs 3 to 8: saving, selecting and changing points, their reports, the spy point. */
@RunWith(RobolectricTestRunner.class)
public class PointJobsTest extends MapTestBase {

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Job 3. */
    @Test
    public void quickSaveLongPressStoresPointAtFixInMonthFolder() {
        fix(55.75, 37.61);
        map.findViewById(R.id.btAddPointQuick).performLongClick();
        idle();
        String name = map.getString(R.string.default_point_name) + "0";
        assertEquals(1, count("SELECT COUNT(*) FROM Point WHERE name = ? AND abs(lat - 55.75) < 1e-6"
                + " AND abs(lng - 37.61) < 1e-6 AND type = 0", name));
        String month = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
        assertEquals(1, count("SELECT COUNT(*) FROM PointFolder JOIN Folder ON Folder.id = idFolder"
                + " WHERE special_ind = ?", month));
        assertNotNull(markerTitled(name));
    }

    /** Job 4: add from the menu at the fix (empty latitude refused), then edit it. */
    @Test
    public void addPointInEditScreenThenEditIt() {
        fix(55.75, 37.61);
        map.onbtAddPoint(null);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, started(EditActivity.class)).setup().get();
        assertEquals("55.7500000", edit.TLat.getText().toString());
        edit.TE.setText("Camp");
        edit.TLat.setText("");
        edit.onbtSaveClick(null);
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM Point"));
        edit.TLat.setText("55,76");
        edit.onbtSaveClick(null);
        idle();
        String id = str("SELECT id FROM Point WHERE name = 'Camp' AND lat = 55.76");
        assertNotNull(id);

        map.mMap.clickMarker(markerTitled("Camp"));
        map.onbtEditPoint(null);
        Intent intent = started(EditActivity.class);
        assertEquals(id, intent.getStringExtra("id"));
        edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        assertEquals("Camp", edit.TE.getText().toString());
        edit.TE.setText("Camp 2");
        edit.onbtSaveClick(null);
        idle();
        assertEquals("Camp 2", str("SELECT group_concat(name) FROM Point"));
        assertNotNull(markerTitled("Camp 2"));
        assertNull(markerTitled("Camp"));
    }

    /** Job 5. */
    @Test
    public void tapOnPointShowsInfoTypeAndReportColour() {
        String id = point("Spring", 55.7, 37.6, "501", "");
        lib.AddReport(id, "1", 0, "clean water");
        map.mMap.clickMarker(markerTitled("Spring"));
        assertEquals(View.VISIBLE, map.InfoPanel.getVisibility());
        String info = map.InfoText.getText().toString();
        assertTrue(info, info.contains("Spring") && info.contains(map.getResources().getStringArray(R.array.TypePoint)[4]));
        assertEquals(501, map.TargetType);
        assertEquals(map.getResources().getColor(R.color.md_green_600),
                ((ColorDrawable) map.btReportPoint.getBackground()).getColor());
    }

    /** Job 6. */
    @Test
    public void favouriteVisitMarkAndDelete() {
        String id = point("Bridge", 55.7, 37.6, "0", "");
        map.mMap.clickMarker(markerTitled("Bridge"));
        map.onbtChangeFavotitePoint(null);
        assertEquals("1", str("SELECT favorite FROM Point WHERE id = ?", id));
        assertEquals(R.drawable.baseline_star_white_36, shadowOf(map.btFavoritePoint.getDrawable()).getCreatedFromResId());
        map.onbtChangeFavotitePoint(null);
        assertEquals("0", str("SELECT favorite FROM Point WHERE id = ?", id));

        map.onbtVisitPlace(null);
        assertEquals(1, count("SELECT COUNT(*) FROM VisitPlace WHERE type_parent = 1 AND id_parent = ?", id));
        assertEquals(0.5f, markerTitled("Bridge").getAlpha(), 0f);
        map.onbtVisitPlace(null);
        assertEquals(0, count("SELECT COUNT(*) FROM VisitPlace"));
        assertEquals(1f, markerTitled("Bridge").getAlpha(), 0f);

        map.onbtDeletePoint(null);
        confirm();
        assertEquals(0, count("SELECT COUNT(*) FROM Point"));
        assertNull(markerTitled("Bridge"));
    }

    /** Job 7: empty page refused, save, attach and delete a picture, delete the report. */
    @Test
    public void reportsOfPoint() throws Exception {
        String id = point("Ford", 55.7, 37.6, "0", "");
        map.mMap.clickMarker(markerTitled("Ford"));
        map.onbtPhoto(null);
        Intent intent = started(EditReportActivity.class);
        EditReportActivity report = Robolectric.buildActivity(EditReportActivity.class, intent).setup().get();
        report.onbtSaveClick(null);
        assertEquals(0, count("SELECT COUNT(*) FROM Report"));
        report.editInfo.setText("Deep after rain");
        report.onbtSaveClick(null);
        String reportId = str("SELECT id FROM Report WHERE id_parent = ? AND type_parent = 1 AND info = ?", id, "Deep after rain");
        assertNotNull(reportId);

        report.onbtEdit(null);
        report.onbtAttach(null);
        File png = new File(report.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(report).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        File picture = new File(report.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "1_" + reportId + ".jpg");
        assertTrue(count("SELECT COUNT(*) FROM ReportPhoto WHERE id_report = ?", reportId) > 0);
        assertTrue(picture.exists());

        report = Robolectric.buildActivity(EditReportActivity.class, intent).setup().get();
        report.onbtEdit(null);
        report.onbtDeletePhoto(null);
        confirm();
        assertEquals(0, count("SELECT COUNT(*) FROM ReportPhoto"));
        assertFalse(picture.exists());
        report.onbtDelete(null);
        confirm();
        assertEquals(0, count("SELECT COUNT(*) FROM Report"));
    }

    /** Job 8: bearings 45 and 315 degrees from two spots 0.02 degrees apart meet between them. */
    @Test
    public void spyPointSavesIntersection() {
        SensorManager sensors = (SensorManager) map.getSystemService(Context.SENSOR_SERVICE);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(magnet);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        fix(55.0, 37.0);
        map.onbtAddSpyPointClick(null);
        SpyPointActivity spy = Robolectric.buildActivity(SpyPointActivity.class, started(SpyPointActivity.class)).setup().get();
        // Flat phone: heading = atan2(y, x) - 90 degrees.
        spy.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(new float[]{-1, 1, 0}).build());
        spy.onbtOkClick(null);
        fix(55.0, 37.02);
        spy.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(new float[]{1, 1, 0}).build());
        spy.onbtOkClick(null);
        idle();
        String name = map.getString(R.string.detected_far) + "0";
        assertEquals(1, count("SELECT COUNT(*) FROM Point WHERE name = ? AND lat > 55.003 AND lat < 55.009"
                + " AND lng > 37.005 AND lng < 37.015", name));
        assertNotNull(markerTitled(name));
    }
}
