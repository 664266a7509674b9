/*
 * Drives the folder editor, the folder filter, the points list and search through the map screen
 * that MapTestBase starts, and checks the results in the database and in the map's markers, lines
 * and shapes. Screens the map opens are found with started and built by Robolectric from that
 * intent, so each step follows a user's path: act on the map, open the screen, act there, then
 * look at the map again. Points, routes and areas are written straight to the database by the base
 * helpers. Routes and areas are drawn with DrawRoutes or DrawAreas before list rows or searches
 * select them.
 */
package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Folders and filters, the list of points, routes and areas, search. */
public class FoldersListSearchTest extends MapTestBase {
    /**
     * Each call opens a new editor; its name field is the static etFolderName, so tests reach it
     * through the class.
     */
    EditFolderActivity folderScreen() {
        map.onbtFolderEditShow(null);
        return Robolectric.buildActivity(EditFolderActivity.class, started(EditFolderActivity.class)).setup().get();
    }

    /** The user taps the folder in that row of the folder editor's list. */
    static void pickFolderRow(EditFolderActivity screen, int row) {
        ListView lv = screen.findViewById(R.id.lvFolders);
        // Builds the row's view from the adapter and clicks its text1 child, so the tap reaches
        // whatever listener that view carries.
        lv.getAdapter().getView(row, null, lv).findViewById(android.R.id.text1).performClick();
    }

    /** The editor adds (an empty name saves nothing), renames and deletes (the tapped one of two of a name); the map's folder list and kind boxes and FilterActivity limit what is drawn. */
    @Test
    public void foldersAndFilters() throws Exception {
        EditFolderActivity folders = folderScreen();
        // Saving with the name field untouched must leave the Folder table empty.
        folders.OnbtSaveFolderClick(null);
        assertEquals(0, count("SELECT COUNT(*) FROM Folder"));
        EditFolderActivity.etFolderName.setText("Fishing");
        folders.OnbtSaveFolderClick(null);
        String fishing = str("SELECT id FROM Folder WHERE name = 'Fishing'");
        // A point's folders are passed as ids, each followed by a semicolon.
        point("Lake", 55.7, 37.6, "0", fishing + ";");
        point("Shop", 55.8, 37.6, "0", "");

        // Opens the folder panel, ticks Fishing, then the second call toggles it shut; the filter
        // then holds only Fishing's id, so Lake is drawn and Shop is not.
        map.onbtFoldersShow(null);
        pickFolder(map.findViewById(R.id.lvFolders), "Fishing");
        map.onbtFoldersShow(null);
        assertEquals(Arrays.asList(fishing), lib.FilterFolders);
        assertNotNull(markerTitled("Lake"));
        assertNull(markerTitled("Shop"));

        map.onbtFoldersShow(null);
        // This tap on the points label in the open panel leaves Lake's marker off the map.
        map.ontvPointsClick(null);
        map.onbtFoldersShow(null);
        assertNull(markerTitled("Lake"));

        drawerItem(R.id.action_filter);
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, started(FilterActivity.class)).setup().get();
        ((CheckBox) filter.findViewById(R.id.cbShowPoints)).setChecked(true);
        filter.onbtApplyClick(null);
        assertNotNull(markerTitled("Lake"));
        assertNull(markerTitled("Shop"));

        folders = folderScreen();
        pickFolderRow(folders, 0);
        EditFolderActivity.etFolderName.setText("Fishing spots");
        folders.OnbtSaveFolderClick(null);
        assertEquals("Fishing spots", str("SELECT name FROM Folder WHERE id = ?", fishing));
        // A second folder with the same name; deleting row 1 must remove it, so group_concat then
        // returns only fishing's id.
        lib.db.execSQL("INSERT INTO Folder (name, color, sort) VALUES ('Fishing spots', -1, 1)");
        folders = folderScreen();
        pickFolderRow(folders, 1);
        folders.OnbtDeleteFolderClick(null);
        confirmDialog();
        assertEquals(fishing, str("SELECT group_concat(id) FROM Folder"));
        folders = folderScreen();
        pickFolderRow(folders, 0);
        folders.OnbtDeleteFolderClick(null);
        confirmDialog();
        // Deleting the last folder also removes its point links and leaves the map's folder filter
        // empty.
        assertEquals(0, count("SELECT COUNT(*) FROM Folder"));
        assertEquals(0, count("SELECT COUNT(*) FROM PointFolder"));
        assertTrue(lib.FilterFolders.isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = lv.getAdapter();
        // Each adapter item is a map whose "text" entry is the row's shown name.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((Map<String, String>) adapter.getItem(i)).get("text"));
        return names;
    }

    /** Points sorted by distance from the fix, type, name and chronology; a row of each list selects its object. */
    @Test
    public void listSortsPointsAndRowsSelectPointRouteAndArea() throws Exception {
        // Far, Near and Mid are saved in that order with types "1", "3" and "501", so each sort
        // gives a different list.
        point("Far", 56.0, 37.6, "1", "");
        String near = point("Near", 55.76, 37.6, "3", "");
        point("Mid", 55.9, 37.6, "501", "");
        String road = saved("Track", "Road", 55.7, 37.6, 55.8, 37.7);
        String field = saved("Area", "Field", 55.7, 37.6, 55.8, 37.6, 55.8, 37.7);
        lib.DrawRoutes();
        lib.DrawAreas();
        // From a fix at 55.75, Near is 0.01 degrees away, Mid 0.15 and Far 0.25, which gives the
        // default distance order.
        fix(55.75, 37.6);
        drawerItem(R.id.action_list_points);
        ListPointsActivity list = Robolectric.buildActivity(ListPointsActivity.class,
                started(ListPointsActivity.class)).setup().get();
        ListView lv = list.findViewById(R.id.lvPoints);
        assertEquals(Arrays.asList("Near", "Mid", "Far"), names(lv));
        // Each click moves to the next order: by type ("1", "3", "501"), then by name, then newest
        // saved first (Mid, Near, Far).
        list.onbtSortClick(null);
        assertEquals(Arrays.asList("Far", "Near", "Mid"), names(lv));
        list.onbtSortClick(null);
        assertEquals(Arrays.asList("Far", "Mid", "Near"), names(lv));
        list.onbtSortClick(null);
        assertEquals(Arrays.asList("Mid", "Near", "Far"), names(lv));

        // Row 1 of the newest-first list is Near; selecting it sets the selected marker, shows the
        // info panel and moves the camera to its latitude.
        list.onListPointsItemClick(lv.getAdapter().getView(1, null, lv));
        idle();
        assertEquals(Integer.valueOf(near), map.SelectedMarker.getTag());
        assertEquals(View.VISIBLE, map.InfoPanel.getVisibility());
        assertEquals(55.76, map.mMap.getCameraPosition().target.latitude, 1e-6);

        list.OnbtRoutesClick(null);
        lv = list.findViewById(R.id.lvRoutes);
        list.onListRoutesItemClick(lv.getAdapter().getView(0, null, lv));
        idle();
        assertEquals(road, String.valueOf(map.SelectedRoute.getTag()));
        list.OnbtAreasClick(null);
        lv = list.findViewById(R.id.lvAreas);
        list.onListAreasItemClick(lv.getAdapter().getView(0, null, lv));
        idle();
        assertEquals(field, String.valueOf(map.SelectedArea.getTag()));
    }

    /** The geocoding service's answer: every name is at 43.35, 42.44. */
    @Implements(Geocoder.class)
    public static class GeocoderAnswer {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(43.35);
            address.setLongitude(42.44);
            return Collections.singletonList(address);
        }
    }

    /** The drawer opens the search bar; empty text does nothing; by name each search selects the next match; on the map it goes to the Geocoder's place. */
    @Test
    @Config(shadows = GeocoderAnswer.class)
    public void searchByNameStepsThroughMatchesAndOnTheMapGoesToThePlace() throws Exception {
        // The names differ in case, "bridge" and "Bridge", so one search text must match both.
        String oldBridge = point("Old bridge", 55.7, 37.6, "0", "");
        String newBridge = point("New Bridge", 55.8, 37.6, "0", "");
        point("Shop", 55.9, 37.6, "0", "");
        String road = saved("Track", "Bridge road", 55.7, 37.6, 55.8, 37.7);
        lib.DrawRoutes();

        drawerItem(R.id.action_searsh);
        assertEquals(View.VISIBLE, map.BarSearch.getVisibility());
        Switch onMap = map.findViewById(R.id.sw_find_on_map);
        onMap.setChecked(false);
        EditText text = map.findViewById(R.id.twSearch);
        text.setText("");
        // An empty search text selects nothing.
        map.onbtSearch(null);
        assertNull(map.SelectedMarker);
        text.setText("bridge");
        // Repeated searches walk the matches: the two points in id order, then the route, then
        // back to the first point.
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
        // Text that matches nothing shows the nothing_found toast.
        assertEquals(map.getString(R.string.nothing_found), ShadowToast.getTextOfLatestToast());

        // With the on-map switch on, the text goes to the Geocoder shadow; the camera and a new
        // marker go to its single address.
        onMap.setChecked(true);
        text.setText("Elbrus");
        map.onbtSearch(null);
        idle();
        LatLng place = new LatLng(43.35, 42.44);
        assertEquals(place, map.mMap.getCameraPosition().target);
        boolean marked = false;
        // OR-accumulates over all markers, so any marker at the place passes.
        for (Marker m : map.mMap.getMarkers()) marked |= place.equals(m.getPosition());
        assertTrue(marked);
    }
}
