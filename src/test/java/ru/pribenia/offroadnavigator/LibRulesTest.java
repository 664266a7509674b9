/*
 * Checks lib's rules directly on the database that MapTestBase opens: the point type tables and
 * their fallback, the folder named for the current month, how long a visit mark lasts, and the
 * one-time move of points from the old text file into the database.
 */
package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The rules behind points: type tables, the month folder, visit marks, the old text store. */
public class LibRulesTest extends MapTestBase {

    @Test
    public void typeTablesAgreeAndLookupsFallBackToNoType() {
        assertEquals(lib.TypePointIndex.length, map.getResources().getStringArray(R.array.TypePoint).length);
        assertEquals(lib.TypePointIndex.length, lib.ImagePointIndex.length);
        // The resource array and both lib tables must be the same length, so one index serves
        // names and images alike.
        assertEquals(14, lib.GetIndexByTypePoint("3010"));
        assertEquals(R.drawable.type3010, lib.GetImageByTypePoint("3010"));
        // A type not in the table, or null, falls back to index 0 and the type0 image.
        assertEquals(0, lib.GetIndexByTypePoint("504"));
        assertEquals(R.drawable.type0, lib.GetImageByTypePoint(null));
    }

    @Test
    public void theMonthFolderMadeOnce() {
        String ids = lib.CheckFolderByMonth();
        // A second call returns the same ids, and the Folder table holds only that one folder.
        assertEquals(ids, lib.CheckFolderByMonth());
        assertEquals(new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date()),
                str("SELECT special_ind FROM Folder WHERE id = ?", lib.StrToArrayList(ids).get(0)));
        assertEquals(1, count("SELECT COUNT(*) FROM Folder"));
    }

    @Test
    public void visitMarkLastsLastVisitMinutes() {
        // Marks last 60 minutes here; a mark saved 61 minutes ago has lapsed, so removing it gives
        // false, while a fresh mark is removed once and only once.
        lib.SaveIntSettings(MapsActivity.SETTINGS_LAST_VISIT, 60);
        lib.db.execSQL("INSERT INTO VisitPlace (type_parent, id_parent, time) VALUES (1, 5, ?)",
                new Object[]{System.currentTimeMillis() - 61 * 60000L});
        assertFalse(lib.RemoveVisitPlace(1, 5));
        lib.AddVisitPlace(1, 5);
        assertTrue(lib.RemoveVisitPlace(1, 5));
        assertFalse(lib.RemoveVisitPlace(1, 5));
    }

    @Test
    public void oldTextPointsAreConvertedOnce() throws Exception {
        File txt = new File(map.getFilesDir(), "MyPoints.txt");
        try (FileWriter w = new FileWriter(txt)) {
            // Only the first line is a valid point; the second line must be skipped.
            w.write("Well;55.5;37.5;501;deep;1700000000000\nnot a point\n");
        }
        // Setting DB_POINTS to 0 lets the next start convert the file; the second restart must not
        // add the point again.
        map.getSharedPreferences(MapsActivity.SETTINGS, 0).edit().putInt("DB_POINTS", 0).commit();
        restart();
        assertEquals(1, count("SELECT COUNT(*) FROM Point WHERE name = 'Well' AND type = 501 AND time = 1700000000000"));
        restart();
        assertEquals(1, count("SELECT COUNT(*) FROM Point"));
    }
}
