/*
 * One test saves settings with invalid entries, then reads back what SharedPreferences stores, the
 * backup request count and the speed text size. It restarts the activity to see the language
 * applied, then removes type 1 from the favourites in TypesActivity and checks the stored list, a
 * second backup request and EditActivity's type spinner. The other test opens remove ads from the
 * drawer and checks the banner and that no screen starts.
 */
package ru.pribenia.offroadnavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Settings and favourite types, each change asking for an Android backup; remove ads while unpaid. */
public class SettingsTypesAdsBackupTest extends MapTestBase {
    /** Bad numbers fall back: unreadable text size 30, sizes kept within 30..250, road width 16, visit time 16 hours. */
    @Test
    public void settingsAndFavouriteTypesAreSavedAndBackedUp() throws Exception {
        // Its shadow's data-changed count is read twice, giving 1 after the settings save and 2
        // after the favourite change, so each save must ask for exactly one backup.
        BackupManager backup = new BackupManager(map);
        drawerItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                started(SettingsActivity.class)).setup().get();
        settings.onrbRusClick(null);
        settings.rbImperialClick(null);
        settings.rbBackupYesClick(null);
        settings.onbtColorClick(null);                                   // red, then white
        ((EditText) settings.findViewById(R.id.edSpeedTextSize)).setText("big");
        ((EditText) settings.findViewById(R.id.edLengthTextSize)).setText("300");
        ((EditText) settings.findViewById(R.id.edLastVisit)).setText("");
        ((EditText) settings.findViewById(R.id.edRoadWidth)).setText("wide");
        // Every edit above is invalid on purpose: "big" and "wide" are not numbers, 300 exceeds
        // the 250 cap and the visit time is empty, so the save must store the fallbacks asserted
        // below.
        settings.onbtSaveClick(null);
        SharedPreferences prefs = map.getSharedPreferences(MapsActivity.SETTINGS, 0);
        assertEquals("ru", prefs.getString(MapsActivity.SETTINGS_LANGUAGE, ""));
        assertEquals(1, prefs.getInt(MapsActivity.SETTINGS_UNITS, 0));
        assertEquals(1, prefs.getInt(MapsActivity.SETTINGS_ENABLE_BACKUP, 0));
        assertEquals(Color.WHITE, prefs.getInt(MapsActivity.SETTINGS_LINE_COLOR, 0));
        assertEquals(30, prefs.getInt(MapsActivity.SETTINGS_SPEED_TEXT_SIZE, 0));
        assertEquals(250, prefs.getInt(MapsActivity.SETTINGS_LENGTH_TEXT_SIZE, 0));
        assertEquals(24 * 60, prefs.getInt(MapsActivity.SETTINGS_LAST_VISIT, 0));      // the 1440 default
        assertEquals(16, prefs.getInt(MapsActivity.SETTINGS_ROAD_SIZE, 0));
        // The saved 30 is applied as sp, so the view's size in pixels is 30 times scaledDensity;
        // half a pixel allows for rounding.
        assertEquals(30 * map.getResources().getDisplayMetrics().scaledDensity, map.twSpeed.getTextSize(), 0.5f);
        assertEquals(1, shadowOf(backup).getDataChangedCount());
        map = restart();
        assertEquals("Настройки", map.getString(R.string.title_activity_settings));   // the app now speaks Russian

        map.onbtAddPoint(null);
        Robolectric.buildActivity(EditActivity.class, started(EditActivity.class)).setup().get().onbtPlusClick(null);
        TypesActivity types = Robolectric.buildActivity(TypesActivity.class, started(TypesActivity.class)).setup().get();
        idle();
        RecyclerView rv = types.findViewById(R.id.list);
        rv.getChildAt(0).findViewById(R.id.cb).performClick();           // type "1" leaves the favourites
        // The expected list is DEFAULT_TYPES without its first two characters, which holds only
        // while the list starts with "1" and one separator.
        assertEquals(lib.DEFAULT_TYPES.substring(2), prefs.getString(MapsActivity.SETTINGS_TYPES, null));
        assertEquals(2, shadowOf(backup).getDataChangedCount());
        // A plain intent opens a new editor whose spinner must list one entry fewer than
        // TypePointIndex, with "2" at index 1.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent()).setup().get();
        assertEquals(lib.TypePointIndex.length - 1, edit.spTypePoint.getAdapter().getCount());
        assertEquals("2", edit.spTypePoint.getAdapter().getItem(1));
    }

    /** The store answers unpaid, so "remove ads" buys nothing and the banner stays. */
    @Test
    public void removeAdsWhileUnpaidKeepsTheBanner() throws Exception {
        drawerItem(R.id.action_remove_add);
        assertEquals(View.VISIBLE, map.findViewById(R.id.banner_view).getVisibility());
        assertNull(shadowOf(map).getNextStartedActivity());                // no purchase screen
    }
}
