/*
 * Edits an area's name, description, colour and folder membership. onCreate loads the area's
 * folder ids from the AreaFolder table into the static FilterFolders list and fills the fields
 * from intent extras, with colour defaulting to red. The colour button steps through a fixed
 * palette. Save broadcasts an "area_edit" action on the same intent action the point editor uses,
 * then returns to MapsActivity.
 */
package ru.pribenia.offroadnavigator;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class EditAreaActivity extends AppCompatActivity {
    private Button btColor;
    private EditText editText,editDescription;
    private String id;
    Button btFolders;
    ListView lvFolders;
    /**
     * Static and replaced on each onCreate; the folder list view edits this same object.
     */
    public static ArrayList<String> FilterFolders = new ArrayList<>();
    /**
     * Eleven colours; onbtColorClick steps through them in this order.
     */
    int[] ColorArray={Color.BLACK,Color.BLUE,Color.CYAN,Color.DKGRAY,Color.GRAY,Color.GREEN,Color.LTGRAY,Color.MAGENTA,Color.RED,Color.WHITE,Color.YELLOW};

    @Override
    public void onBackPressed() {
        Intent iGoToMaps = new Intent(this, MapsActivity.class);
        iGoToMaps.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(iGoToMaps);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lib.Language));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_area);
        btColor = findViewById(R.id.btColor);
        editDescription=findViewById(R.id.editDescription);
        editText = findViewById(R.id.editText);
        btFolders= findViewById(R.id.btFolders);
        lvFolders=findViewById(R.id.lvFolders);

        id=getIntent().getStringExtra("id");


        // Ids arrive as a ";"-separated string and are split into the list.
        FilterFolders=lib.StrToArrayList(CheckAreaIdFolders(id));
        lib.InitListFolders(lvFolders,FilterFolders,EditAreaActivity.this);
        if(FilterFolders.size()>0){
            btFolders.setBackgroundResource(R.drawable.round_button_silver_red);
            btFolders.setText(String.valueOf(FilterFolders.size()));
            btFolders.setTextColor(Color.RED);

        }else{
            btFolders.setTextColor(Color.BLACK);
            btFolders.setText("");
        }
        try {
            // Red is used when the intent carries no colour.
            AreaColor=getIntent().getIntExtra("color", Color.RED);
            btColor.setBackgroundColor(AreaColor);
            editText.setText(getIntent().getStringExtra("name"));
            editDescription.setText(getIntent().getStringExtra("description"));
            setTitle(R.string.area);
            editText.selectAll();
            editText.requestFocus();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts at 0 whatever colour came in, so the first click shows BLUE at index 1.
     */
    private int SelectedLineColorIndex;
    /**
     * Sent on save; stays the incoming colour until the colour button is pressed.
     */
    private int  AreaColor;
    @Override
    protected void onStart() {
        super.onStart();
    }

    public void onbtCancelClick(View view) {
        onBackPressed();
    }

    /**
     * Opening reloads the list and shows "OK"; closing shows the folder count, or a blank button
     * when there are none.
     */
    public void onbtFoldersShowEdit(View v){
        if(lvFolders.getVisibility()!=View.VISIBLE){
            lib.InitListFolders(lvFolders,FilterFolders,EditAreaActivity.this);
            lvFolders.setVisibility(View.VISIBLE);
            btFolders.setTextColor(Color.BLACK);
            btFolders.setText(android.R.string.ok);
            btFolders.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }else{
            lvFolders.setVisibility(View.INVISIBLE);
            Drawable top=getResources().getDrawable(android.R.drawable.checkbox_on_background);
            btFolders.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            if(FilterFolders.size()>0){
                btFolders.setBackgroundResource(R.drawable.round_button_silver_red);
                btFolders.setText(String.valueOf(FilterFolders.size()));
                btFolders.setTextColor(Color.RED);
            }else{
                btFolders.setBackgroundResource(R.drawable.round_button_reverse);
                btFolders.setTextColor(Color.BLACK);
                btFolders.setText("");
            }
        }
    }

    public void onbtSaveClick(View view) {
            // The receiver tells this apart from a point save by the "action" extra "area_edit".
            Intent intent = new Intent("ru.pribenia.offroadnavigator.EditActivity");
            intent.setPackage(getPackageName());
            intent.putExtra("action", "area_edit");
            intent.putExtra("color", AreaColor);
            intent.putExtra("name", editText.getText().toString());
            intent.putExtra("description", editDescription.getText().toString());
            try {
                // If conversion fails the "AreaFolders" extra is left out.
                intent.putExtra("AreaFolders", lib.ArrayListToStr(FilterFolders));
            } catch (Exception r) {}
            getApplicationContext().sendBroadcast(intent);
            Intent iGoToMaps = new Intent(this, MapsActivity.class);
            iGoToMaps.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(iGoToMaps);
    }

    public void onbtColorClick(View view) {
        // Wraps around: from YELLOW at index 10 the next click gives BLACK at index 0.
        if(SelectedLineColorIndex<ColorArray.length-1)
            SelectedLineColorIndex++;
        else SelectedLineColorIndex=0;
        btColor.setBackgroundColor(ColorArray[SelectedLineColorIndex]);
        AreaColor=ColorArray[SelectedLineColorIndex];
    }
    /**
     * Same as the point lookup but on AreaFolder: distinct ids as "a;b;", or "" when there are
     * none or the query fails.
     */
    public String CheckAreaIdFolders(String idArea){
String GroupIds="";
        try (Cursor cur = lib.db.rawQuery("SELECT idFolder FROM AreaFolder WHERE IdArea = ? GROUP BY idFolder", new String[]{idArea})) {
            if (cur.moveToFirst()) {
                int idIndex = cur.getColumnIndex("idFolder");
                do {
                    GroupIds += (cur.getString(idIndex)+";");
                } while (cur.moveToNext());
            }
        }catch (Exception e){}
        return GroupIds;
    }

}
