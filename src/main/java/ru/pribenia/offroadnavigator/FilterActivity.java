/*
 * Edits three persisted flags that decide whether points, routes and areas are shown on the map.
 * onCreate sets the checkboxes from the stored settings, each defaulting to true. Apply saves the
 * flags, clears the current selection and the map, and redraws points, routes and areas before
 * returning to MapsActivity. Cancel and Back return without saving.
 */
package ru.pribenia.offroadnavigator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class FilterActivity extends AppCompatActivity {

    private CheckBox cbShowPoints, cbShowRoutes, cbShowAreas;

    @Override
    protected void attachBaseContext(Context newBase) { super.attachBaseContext(MyContextWrapper.wrap(newBase,lib.Language));  }

    /**
     * Skips super and reuses the existing MapsActivity via CLEAR_TOP and SINGLE_TOP, finishing
     * this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(FilterActivity.this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        setTitle(R.string.Filter);

        try {
            cbShowPoints = findViewById(R.id.cbShowPoints);
            cbShowRoutes = findViewById(R.id.cbShowRoutes);
            cbShowAreas = findViewById(R.id.cbShowAreas);

            // With a default of true, every layer is shown until the user has saved a choice.
            cbShowPoints.setChecked(lib.ReadBoolSettings("FILTER_POINTS_SHOW",true));
            cbShowRoutes.setChecked(lib.ReadBoolSettings("FILTER_ROUTES_SHOW",true));
            cbShowAreas.setChecked(lib.ReadBoolSettings("FILTER_AREAS_SHOW",true));

        } catch (Exception x) {
            Toast toast = Toast.makeText(FilterActivity.this, x.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    public void onbtCancelClick(View view) {
        onBackPressed();
    }

    public void onbtApplyClick(View view) {
        // The flags are saved before the map is cleared and redrawn, so the draw calls run after
        // the new settings are stored.
        lib.SaveBoolSettings("FILTER_POINTS_SHOW", cbShowPoints.isChecked());
        lib.SaveBoolSettings("FILTER_ROUTES_SHOW", cbShowRoutes.isChecked());
        lib.SaveBoolSettings("FILTER_AREAS_SHOW", cbShowAreas.isChecked());
        // Drops the current selection before clearing the map.
        lib.mapsActivity.UnselectAll();
        lib.MapClear();
        lib.DrawPoints();
        lib.DrawRoutes();
        lib.DrawAreas();
        onBackPressed();
    }
}
