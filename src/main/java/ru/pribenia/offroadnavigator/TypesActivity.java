/*
 * Shows a list of point types with checkboxes and keeps the ticked types in the "settings"
 * preferences under "TYPES" as one semicolon-joined string. onCreate loads the saved string (or
 * lib.DEFAULT_TYPES) into point_type_selected, builds point_type from the TypePoint string array
 * and the lib tables, and passes both lists to the adapter. Each checkbox click rewrites the whole
 * saved string and requests a backup. Back and OK both return to EditActivity.
 */
package ru.pribenia.offroadnavigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TypesActivity extends Activity {
    private List<PointType> point_type = new ArrayList();
    private List<String> point_type_selected = new ArrayList();
    public SharedPreferences AppSettings;

    private RecyclerView recyclerView;

    private void setInitialData() {
        String[] TypePointTitle = getResources().getStringArray(R.array.TypePoint);
        // Index 0 is skipped, so the list starts from each table's second entry; the TypePoint
        // array needs at least as many entries as lib.TypePointIndex, or the lookup throws.
        for (int i=1; i<lib.TypePointIndex.length; i++)
        {
            point_type.add(new PointType(TypePointTitle[i], lib.ImagePointIndex[i], lib.TypePointIndex[i]));
        }
    }

    @Override
    protected void attachBaseContext(final Context context) {
        super.attachBaseContext(MyContextWrapper.wrap(context, lib.Language));
    }

    public void onBackPressed() {

        Intent myIntent = new Intent(this, EditActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an EditActivity already in the back stack and closes
        // the activities above it instead of stacking a new copy.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(myIntent);
    }

    public void onCheckboxClicked(View view) {
        String type_point;
        TextView title_point;

        // The type name comes from the tw_type TextView in the checkbox's parent row, so both
        // views must share the same direct parent.
        title_point = ((View)(view.getParent())).findViewById(R.id.tw_type);
        type_point = (String) title_point.getText();

        CheckBox checkBox = (CheckBox) view;
        // remove deletes only the first matching entry, so a name stored twice stays selected
        // once.
        try {
            if (checkBox.isChecked())
                point_type_selected.add(type_point);
            else
                point_type_selected.remove(type_point);
            SharedPreferences.Editor TypeEditor = AppSettings.edit();
            String s = "";
            // For selections "A" and "B" this builds "A;B;"; split in onCreate drops the trailing
            // empty piece.
            for (int i=0; i<point_type_selected.size(); i++)
                s += point_type_selected.get(i)+";";

            TypeEditor.putString("TYPES", s);
            TypeEditor.apply();
            BackupAgent.requestBackup(getBaseContext());
        } catch (Exception e)
        {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_types);

        AppSettings = getSharedPreferences("settings",MODE_PRIVATE);
        String[] TypeArray;
        // An empty saved string splits into one empty element, which is then added as a selection.
        TypeArray = AppSettings.getString("TYPES", lib.DEFAULT_TYPES).split(";");

        for (int i=0; i<TypeArray.length; i++)
        {
            point_type_selected.add(TypeArray[i]);
        }

        setInitialData();
        recyclerView = findViewById(R.id.list);

        TypePointDataAdapter adapter = new TypePointDataAdapter(this, point_type, point_type_selected);
        recyclerView.setAdapter(adapter);

    }


    public void onbtOkClick(View v) {

        onBackPressed();
    }

}
