/*
 * Lets the user edit a route's name, description, line colour and folder set, then broadcasts the
 * result and returns to MapsActivity. onCreate fills the form from the starting intent's "id",
 * "color", "name" and "description" extras. It loads the folder list into the static
 * FilterFolders, which lib.InitListFolders binds to the list view and onbtSaveClick serialises.
 * Save sends an in-app broadcast with action "route_edit" and then brings MapsActivity back.
 * Cancel and Back return without sending anything.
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

public class EditRouteActivity extends AppCompatActivity {

    private String id;
    private Button btColor;
    private EditText editDescription, editText;
    private int RouteColor;
    private int SelectedLineColorIndex;
    Button btFolders;

    /**
     * Static, so one list is shared by every instance and outlives the activity. onCreate replaces
     * it each time the screen opens, and save reads it back through the class name.
     */
    public static ArrayList<String> FilterFolders = new ArrayList<String>();
    ListView lvFolders;

    /**
     * Eleven colours cycled by onbtColorClick. The cycle index starts at 0 whatever colour came
     * in, so the first click picks BLUE, not BLACK.
     */
    int[] RouteColorArray = {Color.BLACK,Color.BLUE, Color.CYAN, Color.DKGRAY,
                            Color.GRAY,Color.GREEN, Color.LTGRAY,Color.MAGENTA,
                            Color.RED,Color.WHITE,Color.YELLOW};

    /**
     * Returns the route's folder ids joined with ";" after each one, for example folders 3 and 7
     * give "3;7;". GROUP BY drops duplicate links, a route with no folders yields "", and any
     * query error is swallowed, so the result may be partial or empty.
     */
    public String CheckRouteIdFolders(String idRoute){
        String list="";
        try (Cursor cursor = lib.db.rawQuery("SELECT idFolder FROM RouteFolder WHERE IdRoute = ? GROUP BY idFolder", new String[]{idRoute})) {
            if (cursor.moveToFirst()) {
                do {
                    list += cursor.getString(0) + ";";
                }
                while (cursor.moveToNext());
            }
        }catch (Exception e){}
        return list;
    }

    @Override
    protected void attachBaseContext(Context newBase) { super.attachBaseContext(MyContextWrapper.wrap(newBase,lib.Language));  }

    /**
     * Does not call super. It restarts MapsActivity with CLEAR_TOP and SINGLE_TOP, so an existing
     * map instance is reused and activities above it, including this one, are finished.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(EditRouteActivity.this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_route);

        btColor = findViewById(R.id.btColor);
        editDescription = findViewById(R.id.editDescription);
        editText = findViewById(R.id.editText);

        btFolders = findViewById(R.id.btFolders);
        lvFolders = findViewById(R.id.lvFolders);

        id = getIntent().getStringExtra("id");
        String folders;
        // A missing or empty id means a new route, which gets folders from lib.CheckFolderByMonth.
        // An existing route gets its stored folders.
        if (id==null || id.equals("")) folders =  lib.CheckFolderByMonth(); else folders = CheckRouteIdFolders(id);
        FilterFolders = lib.StrToArrayList(folders);
        lib.InitListFolders(lvFolders,FilterFolders,EditRouteActivity.this);
        // The folder button acts as a badge, showing the folder count in red, or no text when the
        // list is empty.
        if (FilterFolders.size()>0) {
            btFolders.setBackgroundResource(R.drawable.round_button_silver_red);
            btFolders.setText(String.valueOf(FilterFolders.size()));
            btFolders.setTextColor(Color.RED);
        } else {
            btFolders.setTextColor(Color.BLACK);
            btFolders.setText("");
        }

        try {
            // Falls back to red when the caller passed no colour.
            RouteColor = getIntent().getIntExtra("color",Color.RED);
            btColor.setBackgroundColor(RouteColor);
            editText.setText(getIntent().getStringExtra("name"));
            editDescription.setText(getIntent().getStringExtra("description"));
            setTitle(R.string.route);
            editText.selectAll();
            editText.requestFocus();
        } catch (Exception x) {
            Toast toast = Toast.makeText(EditRouteActivity.this, x.getMessage(), Toast.LENGTH_LONG);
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

    public void onbtColorClick(View view) {
        // Wraps after the last entry: from index 10 (YELLOW) the next click goes to 0 (BLACK).
        if (SelectedLineColorIndex<RouteColorArray.length-1) SelectedLineColorIndex++; else SelectedLineColorIndex = 0;
        btColor.setBackgroundColor(RouteColorArray[SelectedLineColorIndex]);
        RouteColor = RouteColorArray[SelectedLineColorIndex];

    }

    /**
     * Toggles the folder list. Showing it rebinds the list and turns the button into an OK button.
     * Hiding it re-reads FilterFolders.size() so the badge reflects the current list.
     */
    public void onbtFoldersShowEdit(View view) {
        if (lvFolders.getVisibility()!=View.VISIBLE){
            lib.InitListFolders(lvFolders,FilterFolders,EditRouteActivity.this);
            lvFolders.setVisibility(View.VISIBLE);
            btFolders.setTextColor(Color.BLACK);
            btFolders.setText(android.R.string.ok);
            btFolders.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        } else {
            lvFolders.setVisibility(View.INVISIBLE);
            Drawable img = getResources().getDrawable(android.R.drawable.checkbox_on_background );
            btFolders.setCompoundDrawablesWithIntrinsicBounds(null,img,null,null);
            if (FilterFolders.size()>0) {
                btFolders.setBackgroundResource(R.drawable.round_button_silver_red);
                btFolders.setText(String.valueOf(FilterFolders.size()));
                btFolders.setTextColor(Color.RED);
            } else {
                btFolders.setBackgroundResource(R.drawable.round_button_reverse);
                btFolders.setTextColor(Color.BLACK);
                btFolders.setText("");
            }
        }
    }

    /**
     * The explicit package keeps the broadcast inside this app. If lib.ArrayListToStr throws, the
     * "RouteFolders" extra is simply left out and the broadcast still goes.
     */
    public void onbtSaveClick(View view) {
        Intent  intent = new Intent("ru.pribenia.offroadnavigator.EditActivity");
        intent.setPackage(getPackageName());
        intent.putExtra("action", "route_edit");
        intent.putExtra("color", RouteColor);
        intent.putExtra("name", editText.getText().toString());
        intent.putExtra("description",editDescription.getText().toString());
        try {
            intent.putExtra("RouteFolders", lib.ArrayListToStr(EditRouteActivity.FilterFolders));
        } catch (Exception e){}
        getApplicationContext().sendBroadcast(intent);

        // Same return path as onBackPressed, so the map screen comes forward after the broadcast
        // has been sent.
        intent = new Intent(EditRouteActivity.this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

}
