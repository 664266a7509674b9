/*
 * Drives one area through its whole life on the map screen and checks the Area, AreaPoint and
 * AreaFolder tables after each step. Drawing, editing, sharing and deleting all go through the
 * map's button handlers, which run in order on the same area id. Polygon selection and the opened
 * EditAreaActivity carry that id from step to step.
 */
package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Draw and save an area (two points keep the edit open), select, favourite, edit, share, delete. */
public class AreasTest extends MapTestBase {
    @Test
    public void areaFromDrawingToDeletion() throws Exception {
        // Starting area mode makes each aimOk add one vertex, as the marker counts below show.
        map.onbtAddAreaClick(null);
        aimOk(LAT, LNG);
        aimOk(LAT + 300 * M, LNG);
        map.onbtAimSaveClick(null);                  // two points are no area
        assertEquals(0, count("SELECT COUNT(*) FROM Area"));
        // The refused save keeps both vertices as markers, so drawing carries on.
        assertEquals(2, lib.RulerMarkers.size());
        // A third vertex makes a triangle, so the next save stores the area and clears the
        // markers.
        aimOk(LAT + 150 * M, LNG + 400 * M);
        map.onbtAimSaveClick(null);
        // MAX(id) picks the area just saved, since the table was empty before.
        String id = str("SELECT MAX(id) FROM Area");
        assertEquals(3, count("SELECT COUNT(*) FROM AreaPoint WHERE idArea = ?", id));
        assertTrue(lib.RulerMarkers.isEmpty());

        // The polygon's tag holds the area id, so clicking it selects that area.
        map.mMap.clickPolygon(areaShape(id));
        assertEquals(id, String.valueOf(map.SelectedArea.getTag()));
        assertEquals(View.VISIBLE, map.BarArea.getVisibility());
        map.onbtChangeFavotiteArea(null);
        assertEquals("1", str("SELECT favorite FROM Area WHERE id = ?", id));

        // Editing reloads the three saved vertices as markers; one more makes four stored points.
        map.onbtEditAreaPoints(null);
        assertEquals(3, lib.RulerMarkers.size());
        aimOk(LAT + 150 * M, LNG - 400 * M);
        map.onbtAimSaveClick(null);
        assertEquals(4, count("SELECT COUNT(*) FROM AreaPoint WHERE idArea = ?", id));
        assertTrue(map.EditArea.isVisible());

        // The folder is inserted directly so the edit screen's folder list offers it.
        lib.db.execSQL("INSERT INTO Folder (name, color, sort) VALUES ('Meadows', -1, 0)");
        map.mMap.clickPolygon(areaShape(id));
        map.onbtEditArea(null);
        // The edit screen is built from the intent the map just started, so it opens on this area.
        EditAreaActivity screen = Robolectric.buildActivity(EditAreaActivity.class, started(EditAreaActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.editText)).setText("Meadow");
        ((EditText) screen.findViewById(R.id.editDescription)).setText("Soft ground");
        screen.onbtColorClick(null);                 // blue
        pickFolder(screen.findViewById(R.id.lvFolders), "Meadows");
        screen.onbtSaveClick(null);
        idle();
        // -16776961 is opaque blue as a signed int, the same value as Color.BLUE.
        assertEquals("Meadow|-16776961|Soft ground", str("SELECT name || '|' || color || '|' || description FROM Area WHERE id = ?", id));
        assertEquals(1, count("SELECT COUNT(*) FROM AreaFolder JOIN Folder ON Folder.id = idFolder WHERE IdArea = ? AND name = 'Meadows'", id));
        assertEquals(Color.BLUE, areaShape(id).getStrokeColor());
        assertTrue(map.InfoText.getText().toString().startsWith("Meadow"));

        map.onbtShareArea(null);
        assertNotNull(lastStarted().getParcelableExtra(Intent.EXTRA_STREAM));
        String gpx = downloaded(R.string.area, ".gpx");
        // Four track points split the text into five pieces.
        assertTrue(gpx, gpx.contains("<name>Meadow</name><desc>Soft ground</desc><type>area</type>") && gpx.split("<trkpt ").length == 5);

        // Deletion waits for the confirm dialog and removes the area's points as well.
        map.onbtDeleteArea(null);
        confirmDialog();
        assertEquals(0, count("SELECT COUNT(*) FROM Area"));
        assertEquals(0, count("SELECT COUNT(*) FROM AreaPoint"));
    }
}
