/*
 * Runs the Drive backup against a local stub server whose root URL is written into the app
 * settings before any map screen is built, so every Drive request goes to that server. Setup
 * imports the sample GPX in a first activity and destroys it. It then starts a second activity,
 * answers yes to the backup question and keeps the account chooser intent that answer started.
 * Each test replies to that chooser through signInAs. Drive work finishes off the main thread, so
 * checks poll with waitUntil, and teardown stops the server and drops the static database.
 */
package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import ru.pribenia.offroadnavigator.drive.DriveStubServer;

/** Backup to Google Drive (the Drive replacement server) after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    /**
     * The stub server: started in setup, stopped in teardown, and also stopped early by the
     * unreachable-Drive test.
     */
    private DriveStubServer drive;
    private MapsActivity map;
    private SharedPreferences settings;
    /**
     * The chooser intent started by accepting the backup; signInAs delivers results against it,
     * and the first test delivers one twice to run a second backup pass.
     */
    private Intent signIn;

    /**
     * Runs what is queued on the main looper now; posted listeners wait there until this is
     * called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drive requests run on their own threads; their listeners come back on the main thread. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds; each round idles the looper so that
        // listeners posted from worker threads run before the condition is read again.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Reads the condition once more after the loop, so a timeout fails here rather than in a
        // later assertion.
        assertTrue(done.getAsBoolean());
    }

    /**
     * The app holds two points, a route and an area from an opened GPX file; on its next start it
     * asks about the backup, the user says yes and the account chooser opens.
     */
    @Before
    public void startWithDataAndAcceptBackup() throws Exception {
        drive = new DriveStubServer();
        drive.start();
        Application app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences(MapsActivity.SETTINGS, Context.MODE_PRIVATE);
        // commit writes synchronously, so the stub URL is stored before either activity below is
        // built.
        settings.edit().putString(MapsActivity.SETTINGS_DRIVE_ROOT_URL, drive.rootUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // This first start only brings in data through onNewIntent and is then torn down, so the
        // next build is a fresh start on data that already exists.
        ActivityController<MapsActivity> first = Robolectric.buildActivity(MapsActivity.class).setup();
        idle();
        first.get().onNewIntent(new Intent(Intent.ACTION_VIEW,
                ImportShareCopyTest.file(app, "in.gpx", ImportShareCopyTest.GPX)));
        idle();
        first.pause().stop().destroy();

        map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        idle();
        // Presses yes only on the dialog whose message is the backup question; any other dialog
        // shown at start is left alone.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals(map.getString(R.string.enable_backup_question))) {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        idle();
        // If accepting started nothing for result, this line throws and every test in the class
        // fails in setup.
        signIn = shadowOf(map).getNextStartedActivityForResult().intent;
    }

    @After
    public void stop() {
        drive.stop();
        // lib keeps the database in a static field, so it is closed and cleared for the next test.
        if (lib.db != null) lib.db.close();
        lib.db = null;
    }

    private void signInAs(String account) {
        Intent result = new Intent();
        // A null account leaves the name extra out, which is the failed sign-in case.
        if (account != null) result.putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
        shadowOf(map).receiveResult(signIn, Activity.RESULT_OK, result);
        idle();
    }

    /**
     * Returns the one stub file whose name starts with prefix; a second match trips the null
     * check, and no match fails the final assertion.
     */
    private File named(String prefix) {
        File found = null;
        for (File f : drive.files()) {
            if (f.getName().startsWith(prefix)) {
                assertEquals(null, found);
                found = f;
            }
        }
        assertTrue(prefix, found != null);
        return found;
    }

    @Test
    public void pointsNextRouteAndNextAreaGoUpOnce() throws Exception {
        // count parses the first column of the first row, so with one imported route and one area
        // these are their ids.
        int routeId = MapTestBase.count("SELECT id FROM Track");
        int areaId = MapTestBase.count("SELECT id FROM Area");
        signInAs("driver@example.com");
        // Waits until all four backup settings hold the imported data's values: this route, this
        // area, point id 2 (the sample has two points) and a non-empty points file id.
        waitUntil(() -> settings.getInt(MapsActivity.SETTINGS_BACKUP_AREA_ID, 0) == areaId
                && settings.getInt(MapsActivity.SETTINGS_BACKUP_ROUTE_ID, 0) == routeId
                && settings.getInt(MapsActivity.SETTINGS_BACKUP_LAST_POINT_ID, 0) == 2
                && !settings.getString(MapsActivity.SETTINGS_BACKUP_FILE_ID, "").isEmpty());

        File points = named(map.getString(R.string.all_points));
        // The trailing underscore pins the id: with route 1 the prefix ends in "1_", so a file for
        // route 11 would not match.
        File route = named(map.getString(R.string.track) + routeId + "_");
        File area = named(map.getString(R.string.area) + areaId + "_");
        assertTrue(drive.content(points.getId()).contains("<name>Camp</name>"));
        assertTrue(drive.content(route.getId()).contains("<trk><name>Ford road</name>"));
        assertTrue(drive.content(area.getId()).contains("<name>Field</name><type>area</type>"));
        assertEquals(points.getId(), settings.getString(MapsActivity.SETTINGS_BACKUP_FILE_ID, ""));
        File folder = named(map.getString(R.string.app_name));                // one app folder for the three
        assertEquals("application/vnd.google-apps.folder", folder.getMimeType());
        assertEquals(map.getPackageName(), folder.getDescription());
        for (File f : new File[]{points, route, area}) {
            assertTrue(f.getName().endsWith(".gpx"));
            // Each file's first parent is the single app folder found above.
            assertEquals(folder.getId(), f.getParents().get(0));
        }

        // The stored progress: with one new point, the next sign-in replaces the points file alone.
        lib.SetPoint(new LatLng(50, 30), "0", "Well", "0", "0", "", "", "");
        // A second result on the same chooser intent runs the backup again for the same account.
        signInAs("driver@example.com");
        // Point 3 follows the two imported ones. Four files mean the folder, route, area and a new
        // points file; since the old points file is gone, it was replaced rather than added to.
        waitUntil(() -> settings.getInt(MapsActivity.SETTINGS_BACKUP_LAST_POINT_ID, 0) == 3
                && drive.files().size() == 4 && !drive.files().contains(points));
        File newPoints = named(map.getString(R.string.all_points));
        assertEquals(newPoints.getId(), settings.getString(MapsActivity.SETTINGS_BACKUP_FILE_ID, ""));
        assertTrue(drive.files().containsAll(Arrays.asList(folder, route, area, newPoints)));
    }

    /** With Drive unreachable, each request's task fails instead of waiting for ever, and leaves no thread behind. */
    @Test
    public void unreachableDriveFailsEachRequestAndLeavesNoThread() throws Exception {
        // Threads alive before the test; any later non-daemon thread must end before the test
        // finishes.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // With the server stopped before sign-in, Drive is unreachable for every request below.
        drive.stop();
        signInAs("driver@example.com");
        // The three requests are made straight on the helper that sign-in created, each expected
        // to complete unsuccessfully.
        DriveServiceHelper helper = map.mDriveServiceHelper;
        List<Task<String>> tasks = Arrays.asList(helper.getFolder("Backups"), helper.saveFile("folder", "points.gpx", "<gpx/>"),
                helper.DeleteFile("file"));
        waitUntil(() -> tasks.stream().allMatch(Task::isComplete));
        for (Task<String> task : tasks) assertFalse(task.isSuccessful());
        // Polls until no non-daemon thread started during the test is still alive.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !t.isDaemon() && !before.contains(t)));
    }

    @Test
    public void failedSignInSendsNothing() throws Exception {
        signInAs(null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to sign in"));
        assertNull(map.mDriveServiceHelper);                                   // no Drive client to send with
        assertTrue(drive.files().isEmpty());
        // 0 is the default value, so no route progress was stored.
        assertEquals(0, settings.getInt(MapsActivity.SETTINGS_BACKUP_ROUTE_ID, 0));
    }
}
