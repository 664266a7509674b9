package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Jobs 13 to 16: folders and filters, the list, search, settings and favourite types. */
@RunWith(RobolectricTestRunner.class)
public class MapObjectsJobsTest extends MapTestBase {

    /** Job 13. */
    @Test
    @SuppressWarnings("unchecked")
    public void foldersAndFilters() {
        map.onbtFolderEditShow(null);
        EditFolderActivity folders = Robolectric.buildActivity(EditFolderActivity.class,
                started(EditFolderActivity.class)).setup().get();
        folders.OnbtSaveFolderClick(null);
        assertEquals(0, count("SELECT COUNT(*) FROM Folder"));
        EditFolderActivity.etFolderName.setText("Fishing");
        folders.OnbtSaveFolderClick(null);
        String fishing = str("SELECT id FROM Folder WHERE name = 'Fishing'");
        point("Lake", 55.7, 37.6, "0", fishing + ";");
        point("Shop", 55.8, 37.6, "0", "");

        map.onbtFoldersShow(null);
        ListView lv = map.findViewById(R.id.lvFolders);
        lv.performItemClick(null, ((ArrayAdapter<String>) lv.getAdapter()).getPosition("Fishing"), 0);
        map.onbtFoldersShow(null);
        assertEquals(Arrays.asList(fishing), lib.FilterFolders);
        assertNotNull(markerTitled("Lake"));
        assertNull(markerTitled("Shop"));

        map.onbtFoldersShow(null);
        map.ontvPointsClick(null);
        map.onbtFoldersShow(null);
        assertNull(markerTitled("Lake"));

        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        ((CheckBox) filter.findViewById(R.id.cbShowPoints)).setChecked(true);
        filter.onbtApplyClick(null);
        assertNotNull(markerTitled("Lake"));
        assertNull(markerTitled("Shop"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((Map<String, String>) adapter.getItem(i)).get("text"));
        return names;
    }

    /** Job 14: sorted by distance from the fix, then by type, then by name; a row selects its point. */
    @Test
    public void listOfPointsSortsAndRowSelectsPoint() {
        point("Far", 56.0, 37.6, "501", "");
        String near = point("Near", 55.76, 37.6, "3", "");
        point("Mid", 55.9, 37.6, "1", "");
        fix(55.75, 37.6);
        new lib(map).ShowListPoints();   // what the drawer item runs
        ListPointsActivity list = Robolectric.buildActivity(ListPointsActivity.class,
                started(ListPointsActivity.class)).setup().get();
        ListView lv = list.findViewById(R.id.lvPoints);
        assertEquals(Arrays.asList("Near", "Mid", "Far"), names(lv));
        list.onbtSortClick(null);
        assertEquals(Arrays.asList("Mid", "Near", "Far"), names(lv));
        list.onbtSortClick(null);
        assertEquals(Arrays.asList("Far", "Mid", "Near"), names(lv));

        list.onListPointsItemClick(lv.getAdapter().getView(2, null, lv));
        idle();
        assertEquals(Integer.valueOf(near), map.SelectedMarker.getTag());
        assertEquals(View.VISIBLE, map.InfoPanel.getVisibility());
        assertEquals(55.76, map.mMap.getCameraPosition().target.latitude, 1e-6);
    }

    /** Job 15: each search selects the next object whose name matches; empty text does nothing. */
    @Test
    public void searchStepsThroughMatchingObjects() {
        String oldBridge = point("Old bridge", 55.7, 37.6, "0", "");
        String newBridge = point("New Bridge", 55.8, 37.6, "0", "");
        point("Shop", 55.9, 37.6, "0", "");
        lib.db.execSQL("INSERT INTO Track (name, color) VALUES ('Bridge road', -65536)");
        String road = str("SELECT MAX(id) FROM Track");
        lib.db.execSQL("INSERT INTO TrackPoint (idTrack, num, lat, lng) VALUES (?, 0, 55.7, 37.6), (?, 1, 55.8, 37.7)",
                new Object[]{road, road});
        lib.DrawRoutes();

        ((Switch) map.findViewById(R.id.sw_find_on_map)).setChecked(false);
        EditText text = map.findViewById(R.id.twSearch);
        map.onbtSearch(null);
        assertNull(map.SelectedMarker);
        text.setText("bridge");
        map.onbtSearch(null);
        assertEquals(Integer.valueOf(oldBridge), map.SelectedMarker.getTag());
        map.onbtSearch(null);
        assertEquals(Integer.valueOf(newBridge), map.SelectedMarker.getTag());
        map.onbtSearch(null);
        assertEquals(road, String.valueOf(map.SelectedRoute.getTag()));
        map.onbtSearch(null);
        assertEquals(Integer.valueOf(oldBridge), map.SelectedMarker.getTag());

        text.setText("nowhere");
        map.onbtSearch(null);
        idle();
        assertEquals(map.getString(R.string.nothing_found), ShadowToast.getTextOfLatestToast());
    }

    /** Job 16: settings saved (bad numbers fall back), favourite types edited and offered. */
    @Test
    public void settingsAndFavouriteTypes() {
        new lib(map).ShowSettingsDialog();   // what the drawer item runs
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                started(SettingsActivity.class)).setup().get();
        ((EditText) settings.findViewById(R.id.edSpeedTextSize)).setText("10");
        ((EditText) settings.findViewById(R.id.edLastVisit)).setText("2");
        ((EditText) settings.findViewById(R.id.edRoadWidth)).setText("wide");
        settings.onbtSaveClick(null);
        SharedPreferences prefs = map.getSharedPreferences(MapsActivity.SETTINGS, 0);
        assertEquals(30, prefs.getInt(MapsActivity.SETTINGS_SPEED_TEXT_SIZE, 0));
        assertEquals(120, prefs.getInt(MapsActivity.SETTINGS_LAST_VISIT, 0));
        assertEquals(16, prefs.getInt(MapsActivity.SETTINGS_ROAD_SIZE, 0));

        prefs.edit().remove(MapsActivity.SETTINGS_TYPES).commit();
        TypesActivity types = Robolectric.buildActivity(TypesActivity.class).setup().get();
        idle();
        RecyclerView rv = types.findViewById(R.id.list);
        rv.getChildAt(0).findViewById(R.id.cb).performClick();   // type "1" leaves the favourites
        assertEquals(lib.DEFAULT_TYPES.substring(2), prefs.getString(MapsActivity.SETTINGS_TYPES, null));

        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent()).setup().get();
        assertEquals(lib.TypePointIndex.length - 1, edit.spTypePoint.getAdapter().getCount());
        assertEquals("2", edit.spTypePoint.getAdapter().getItem(1));
    }
}
