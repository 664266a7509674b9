package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 11: draw and save an area (two points keep the edit open), select, favourite, edit, delete. */
public class AreasJob11Test extends MapTestBase {
    @Test
    public void areaFromDrawingToDeletion() {
        map.onbtAddAreaClick(null);
        aimOk(LAT, LNG);
        aimOk(LAT + 300 * M, LNG);
        map.onbtAimSaveClick(null);                  // two points are no area
        assertEquals(0, count("SELECT COUNT(*) FROM Area"));
        assertEquals(2, lib.RulerMarkers.size());
        aimOk(LAT + 150 * M, LNG + 400 * M);
        map.onbtAimSaveClick(null);
        String id = str("SELECT MAX(id) FROM Area");
        assertEquals(3, count("SELECT COUNT(*) FROM AreaPoint WHERE idArea = ?", id));
        assertTrue(lib.RulerMarkers.isEmpty());

        send("select_area", id);
        assertEquals(id, String.valueOf(map.SelectedArea.getTag()));
        assertEquals(View.VISIBLE, map.BarArea.getVisibility());
        map.onbtChangeFavotiteArea(null);
        assertEquals("1", str("SELECT favorite FROM Area WHERE id = ?", id));

        map.onbtEditAreaPoints(null);
        assertEquals(3, lib.RulerMarkers.size());
        aimOk(LAT + 150 * M, LNG - 400 * M);
        map.onbtAimSaveClick(null);
        assertEquals(4, count("SELECT COUNT(*) FROM AreaPoint WHERE idArea = ?", id));
        assertTrue(map.EditArea.isVisible());

        send("select_area", id);
        map.onbtEditArea(null);
        EditAreaActivity screen = Robolectric.buildActivity(EditAreaActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.editText)).setText("Meadow");
        screen.onbtSaveClick(null);
        idle();
        assertEquals("Meadow", str("SELECT name FROM Area WHERE id = ?", id));
        assertTrue(map.InfoText.getText().toString().startsWith("Meadow"));

        map.onbtDeleteArea(null);
        confirmDialog();
        assertEquals(0, count("SELECT COUNT(*) FROM Area"));
        assertEquals(0, count("SELECT COUNT(*) FROM AreaPoint"));
    }
}
