/*
 * Drives the map activity and its editor screens under Robolectric to check the life of a point.
 * It covers quick save at the fix, adding and editing in EditActivity, tapping a marker and
 * navigating to it, the favourite, visit and delete actions, reports with pictures, and a spy
 * point found from two compass bearings. Each test sets a fix or inserts a point through
 * base-class helpers, then acts through the activity's click handlers. Results are checked both in
 * the database with SQL and on the map through markerTitled. A screen the map starts is rebuilt
 * from the intent that started() returns, and idle() runs between an action and the checks that
 * depend on it.
 */
package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** Quick save, the point editor, selecting and navigating to a point, point actions, reports, the spy point. */
public class PointsTest extends MapTestBase {
    /**
     * Counts the links from a point to folders whose special_ind equals the second argument;
     * passing MONTH checks that a saved point was filed in the current month's folder.
     */
    static final String MONTH_FOLDER_LINKS = "SELECT COUNT(*) FROM PointFolder JOIN Folder ON Folder.id = idFolder"
            + " WHERE idPoint = ? AND special_ind = ?";
    /**
     * Holds the current year and month as digits, formatted in US locale so the digits are ASCII
     * whatever the default locale is.
     */
    static final String MONTH = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());

    /**
     * Rebuilds the EditActivity the map just launched from its recorded intent, so the screen gets
     * the same extras, and setup() takes it through create, start and resume.
     */
    EditActivity editScreen() {
        return Robolectric.buildActivity(EditActivity.class, started(EditActivity.class)).setup().get();
    }

    @Test
    public void quickSaveLongPressStoresPointAtFixInMonthFolder() {
        fix(55.75, 37.61);
        // The long press stores the point at once; the database is checked next, with no editor
        // screen built.
        map.findViewById(R.id.btAddPointQuick).performLongClick();
        idle();
        // The first quick-saved point gets the default name with counter 0 appended.
        String name = map.getString(R.string.default_point_name) + "0";
        // Coordinates within 1e-6 degrees of the fix and type 0 show that the point took the fix
        // position.
        String id = str("SELECT id FROM Point WHERE name = ? AND abs(lat - 55.75) < 1e-6 AND abs(lng - 37.61) < 1e-6"
                + " AND type = 0", name);
        assertEquals(1, count(MONTH_FOLDER_LINKS, id, MONTH));
        assertNotNull(markerTitled(name));
    }

    /**
     * The add menu offers the fix; a long tap and aim OK offer the map spot, where the type is chosen,
     * coordinates are copied and pasted, "+" opens the types and an empty latitude saves nothing; after a restart
     * Edit shows the coordinates as typed and renames.
     */
    @Test
    public void addPointsInTheEditScreenThenEditOne() {
        fix(55.75, 37.61);
        // With a fix known, the add button opens the editor filled in with the fix.
        map.onbtAddPoint(null);
        EditActivity edit = editScreen();
        // Coordinates are shown with seven decimals.
        assertEquals("55.7500000", edit.TLat.getText().toString());
        assertEquals("37.6100000", edit.TLng.getText().toString());

        // A long click on the map followed by aim OK opens the editor at the pressed spot instead
        // of the fix.
        map.mMap.longClick(new LatLng(55.8, 37.7));
        idle();
        map.onbtAimOkClick(null);
        idle();
        edit = editScreen();
        // Only the value is compared here, since the spot from the map need not be a round number.
        assertEquals(55.8, Double.parseDouble(edit.TLat.getText().toString()), 1e-4);
        String lat = edit.TLat.getText().toString();
        edit.TE.setText("Camp");
        edit.spTypePoint.setSelection(4);                          // the fifth favourite: 501
        // The coordinates are copied before the latitude is cleared, so a paste can restore them.
        edit.onbtbtCopyClick(null);
        edit.TLat.setText("");
        edit.onbtSaveClick(null);
        idle();
        // An empty latitude stops the save, and the Point table stays empty.
        assertEquals(0, count("SELECT COUNT(*) FROM Point"));
        edit.onbtbtPasteClick(null);
        assertEquals(lat, edit.TLat.getText().toString());
        edit.TLng.setText("37.7654321");
        edit.onbtPlusClick(null);
        // started() takes the TypesActivity intent that "+" produced.
        started(TypesActivity.class);
        // No second activity is queued, so "+" opened the types screen once.
        assertNull(shadowOf(map).getNextStartedActivity());         // opened once
        edit.onbtSaveClick(null);
        idle();
        // The latitude is passed as its displayed text and compared within 1e-9, tying the stored
        // value to what was pasted.
        String id = str("SELECT id FROM Point WHERE name = 'Camp' AND type = 501 AND abs(lat - ?) < 1e-9", lat);
        assertEquals(1, count(MONTH_FOLDER_LINKS, id, MONTH));
        assertNotNull(markerTitled("Camp"));

        // map is reassigned because restart() gives a new activity instance, whose markers come
        // from the saved rows.
        map = restart();                                           // all 7 decimals are kept
        assertEquals(37.7654321, markerTitled("Camp").getPosition().longitude, 0);
        // Selecting the marker first is what lets onbtEditPoint open the editor with this point's
        // data.
        map.mMap.clickMarker(markerTitled("Camp"));
        map.onbtEditPoint(null);
        edit = editScreen();
        assertEquals("Camp", edit.TE.getText().toString());
        assertEquals("37.7654321", edit.TLng.getText().toString());
        edit.TE.setText("Camp 2");
        edit.onbtSaveClick(null);
        idle();
        // group_concat over every row equals "Camp 2", so the point was renamed in place rather
        // than saved as a second point.
        assertEquals("Camp 2", str("SELECT group_concat(name) FROM Point"));
        assertNotNull(markerTitled("Camp 2"));
        assertNull(markerTitled("Camp"));
    }

    /** Speech and the arrival beep follow the sound switch; vibration its own. */
    @Test
    public void tapOnPointShowsItsInfoThenNavigationLeadsThereAndStops() {
        fix(LAT, LNG, 5);
        // The target lies 500 m due north of the fix and has type 501.
        String id = point("Spring", LAT + 500 * M, LNG, "501", "");
        // With a report stored for the point, the report button is expected to turn green.
        lib.AddReport(id, "1", 0, "clean water");
        map.mMap.clickMarker(markerTitled("Spring"));
        assertEquals(View.VISIBLE, map.InfoPanel.getVisibility());
        String info = map.InfoText.getText().toString();
        // Type 501 is shown with the fifth TypePoint name, index 4, matching the spinner position
        // used in the editor test.
        assertTrue(info, info.contains("Spring") && info.contains(map.getResources().getStringArray(R.array.TypePoint)[4]));
        assertEquals(501, map.TargetType);
        assertEquals(map.getResources().getColor(R.color.md_green_600),
                ((ColorDrawable) map.btReportPoint.getBackground()).getColor());

        // The first call starts navigation; Navigate is static, so its value outlives any one
        // activity instance.
        map.onbtNavigation(null);
        assertTrue(MapsActivity.Navigate);
        // The navigation line runs from the fix to the point.
        assertEquals(Arrays.asList(new LatLng(LAT, LNG), new LatLng(LAT + 500 * M, LNG)), map.line.getPoints());
        // The distance number and its unit sit in two separate views.
        assertEquals("500", map.twl.getText().toString());
        assertEquals(map.getString(R.string.metre), map.twlEI.getText().toString());
        assertTrue(shadowOf(map.tts).getLastSpokenText().contains("500"));

        map.LastSpechAddTurn -= 16000;                  // 16 s on: hints come 15 s apart at most
        // Moving 100 m south goes away from a target due north, so the turn-back phrase is spoken.
        fix(LAT - 100 * M, LNG, 5);                     // driving away
        assertTrue(shadowOf(map.tts).getLastSpokenText().startsWith(map.getString(R.string.turn_back)));

        // Clicking the switch once turns sound off.
        map.findViewById(R.id.sw_sound).performClick();  // sound off
        fix(LAT + 490 * M, LNG, 5);                     // 10 m away: arrived
        assertEquals("10", map.twl.getText().toString());
        Vibrator vibrator = (Vibrator) map.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration still runs for 1000 ms with sound off.
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        // None of the tones played is the arrival beep, because sound is off.
        for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) {
            assertTrue(t.type() != ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD);
        }

        // The second call ends navigation and hides the distance.
        map.onbtNavigation(null);
        assertFalse(MapsActivity.Navigate);
        assertEquals(View.INVISIBLE, map.twl.getVisibility());

        map.mMap.clickMarker(markerTitled("Spring"));
        // The tap lands about 100 m east on an empty part of the map.
        map.mMap.click(new LatLng(LAT, LNG + 100 * M));  // a tap on the empty map leaves the point
        assertEquals(View.INVISIBLE, map.BarPoint.getVisibility());
        assertNull(map.SelectedMarker);
    }

    @Test
    public void favouriteVisitMarkAndDelete() {
        String id = point("Bridge", 55.7, 37.6, "0", "");
        map.mMap.clickMarker(markerTitled("Bridge"));
        // Each call toggles the favourite flag, stored as "1" or "0".
        map.onbtChangeFavotitePoint(null);
        assertEquals("1", str("SELECT favorite FROM Point WHERE id = ?", id));
        // The button switches to the filled star while the point is a favourite.
        assertEquals(R.drawable.baseline_star_white_36, shadowOf(map.btFavoritePoint.getDrawable()).getCreatedFromResId());
        map.onbtChangeFavotitePoint(null);
        assertEquals("0", str("SELECT favorite FROM Point WHERE id = ?", id));

        // A visit adds a VisitPlace row with type_parent 1 for the point and dims its marker to
        // half alpha; a second call removes the row and restores full alpha.
        map.onbtVisitPlace(null);
        assertEquals(1, count("SELECT COUNT(*) FROM VisitPlace WHERE type_parent = 1 AND id_parent = ?", id));
        assertEquals(0.5f, markerTitled("Bridge").getAlpha(), 0f);
        map.onbtVisitPlace(null);
        assertEquals(0, count("SELECT COUNT(*) FROM VisitPlace"));
        assertEquals(1f, markerTitled("Bridge").getAlpha(), 0f);

        // Deletion waits for the confirmation dialog, which confirmDialog() accepts.
        map.onbtDeletePoint(null);
        confirmDialog();
        assertEquals(0, count("SELECT COUNT(*) FROM Point"));
        assertNull(markerTitled("Bridge"));
    }

    /** Empty page refused, save, an older second report, previous/next, edit, a picture attached (one row, saved again too) and deleted, delete, a camera photo (one row). */
    @Test
    public void reportsOfPoint() throws Exception {
        String id = point("Ford", 55.7, 37.6, "0", "");
        map.mMap.clickMarker(markerTitled("Ford"));
        map.onbtPhoto(null);
        // The intent is kept so the report screen can be rebuilt for the same point later.
        Intent intent = started(EditReportActivity.class);
        EditReportActivity report = Robolectric.buildActivity(EditReportActivity.class, intent).setup().get();
        // A report with no text is refused and no row is written.
        report.onbtSaveClick(null);
        assertEquals(0, count("SELECT COUNT(*) FROM Report"));
        report.editInfo.setText("Deep after rain");
        report.onbtSaveClick(null);
        // type_parent 1 is the value used for points, as in the visit query.
        String reportId = str("SELECT id FROM Report WHERE id_parent = ? AND type_parent = 1 AND info = ?", id, "Deep after rain");
        assertNotNull(reportId);
        // onbNew clears the screen for a second report of the same point.
        report.onbNew(null);
        report.editInfo.setText("Dry in summer");
        // An earlier time, typed in hour:minute day.month.year form, makes this report older than
        // the first one.
        report.editTextDateTime.setText("12:00 01.07.2020");
        report.onbtSaveClick(null);
        assertEquals("Deep after rain", report.editInfo.getText().toString());   // the newest is shown
        // Previous steps to the older report and Next steps back to the newer one.
        report.onbtPrevions(null);
        assertEquals("Dry in summer", report.editInfo.getText().toString());
        report.onbtNext(null);
        assertEquals("Deep after rain", report.editInfo.getText().toString());

        // Edit mode comes first; saving then updates the same row, so reportId stays valid.
        report.onbtEdit(null);
        report.editInfo.setText("Deep after rain, 1 m");
        report.onbtSaveClick(null);
        assertEquals("Deep after rain, 1 m", str("SELECT info FROM Report WHERE id = ?", reportId));
        report.onbtEdit(null);
        // Attach sends a pick request, and receiveResult answers it with the URI of a PNG file.
        report.onbtAttach(null);
        File png = new File(report.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 4 by 4 PNG is enough for the screen to store a picture.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(report).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        // The stored copy is a JPEG named 1_ followed by the report id, in the app's pictures
        // folder.
        File picture = new File(report.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "1_" + reportId + ".jpg");
        assertEquals(1, count("SELECT COUNT(*) FROM ReportPhoto WHERE id_report = ?", reportId));
        assertTrue(picture.exists());
        // Saving again with the picture attached must not add a second photo row.
        report.onbtSaveClick(null);
        assertEquals(1, count("SELECT COUNT(*) FROM ReportPhoto WHERE id_report = ?", reportId));

        // A fresh screen built from the same intent shows that the saved photo and report are
        // reloaded before deletion.
        report = Robolectric.buildActivity(EditReportActivity.class, intent).setup().get();
        report.onbtEdit(null);
        report.onbtDeletePhoto(null);
        confirmDialog();
        assertEquals(0, count("SELECT COUNT(*) FROM ReportPhoto"));
        // Confirming the photo deletion removes both the row and the file.
        assertFalse(picture.exists());
        report.onbtDelete(null);
        confirmDialog();
        assertEquals(0, count("SELECT COUNT(*) FROM Report WHERE id = ?", reportId));

        // A camera that also returns its picture's address: one photo row.
        shadowOf(report.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The fake camera lets ACTION_IMAGE_CAPTURE resolve to an activity so onbtPhoto can launch
        // it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Shot";
        shadowOf(report.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        report.onbNew(null);
        report.onbtPhoto(null);
        // The picture is placed in the pictures folder as temp_file, and its address also comes
        // back in the result data.
        File shot = new File(report.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp_file");
        Files.copy(png.toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);   // the camera's picture
        shadowOf(report).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(shot)));
        // MAX(id) is the report begun with onbNew; it should get exactly one photo row.
        assertEquals(1, count("SELECT COUNT(*) FROM ReportPhoto WHERE id_report = (SELECT MAX(id) FROM Report)"));
    }

    /** Bearings 45 and 315 degrees from two spots 0.02 degrees apart meet between them. */
    @Test
    public void spyPointSavesIntersection() {
        SensorManager sensors = (SensorManager) map.getSystemService(Context.SENSOR_SERVICE);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Magnetic and gravity sensors are both registered so the spy screen finds the sensors it
        // reads.
        shadowOf(sensors).addSensor(magnet);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        fix(55.0, 37.0);
        map.onbtAddSpyPointClick(null);
        ActivityController<SpyPointActivity> screen = Robolectric.buildActivity(SpyPointActivity.class, started(SpyPointActivity.class)).setup();
        SpyPointActivity spy = screen.get();
        shadowOf(spy.getApplication()).grantPermissions(Manifest.permission.CAMERA);   // granted at the prompt
        // Pausing and resuming after the permission is granted lets the screen add its camera
        // preview, checked next as one child view.
        screen.pause().resume();
        assertEquals(1, ((ViewGroup) spy.findViewById(R.id.cPreview)).getChildCount());
        // Flat phone: heading = atan2(y, x) - 90 degrees.
        spy.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(new float[]{-1, 1, 0}).build());
        // Values (-1, 1, 0) give atan2(1, -1) = 135 degrees, less 90 is a 45 degree heading, taken
        // from 55.0, 37.0.
        spy.onbtOkClick(null);
        fix(55.0, 37.02);
        // Values (1, 1, 0) give 45 degrees, less 90 is -45, that is 315 degrees, taken 0.02
        // degrees east of the first spot.
        spy.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(new float[]{1, 1, 0}).build());
        spy.onbtOkClick(null);
        idle();
        String name = map.getString(R.string.detected_far) + "0";
        // The lines meet above lng 37.01; 0.01 degrees of longitude at lat 55 is about 638 m, so
        // at 45 degrees the point is about 0.0057 degrees north, lat near 55.0057, inside the
        // bounds.
        assertEquals(1, count("SELECT COUNT(*) FROM Point WHERE name = ? AND lat > 55.003 AND lat < 55.009"
                + " AND lng > 37.005 AND lng < 37.015", name));
        assertNotNull(markerTitled(name));

        // Both sightings from one spot with one heading: the lines never cross, nothing is saved.
        spy = Robolectric.buildActivity(SpyPointActivity.class).setup().get();
        spy.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(new float[]{1, 1, 0}).build());
        spy.onbtOkClick(null);
        // A second OK with no new fix and the same heading gives parallel lines.
        spy.onbtOkClick(null);
        // Only the spy point saved earlier remains.
        assertEquals(1, count("SELECT COUNT(*) FROM Point"));
    }
}
