/*
 * Edits one map point. onCreate fills the name, coordinate, description, accuracy, altitude and
 * time views from the launching intent's extras, and loads the point's folder ids into the static
 * FilterFolders list. onStart builds the type spinner from the saved favourite types.
 * onbtSaveClick sends the edited values as a broadcast limited to this app and returns to
 * MapsActivity. Copy and paste move "lat, lng" text between the coordinate fields, the clipboard
 * and the two buffer fields.
 */
package ru.pribenia.offroadnavigator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EditActivity extends AppCompatActivity {
    private Button btPaste;

    /**
     * Display names from R.array.TypePoint, looked up through lib.GetIndexByTypePoint when a
     * spinner row is drawn.
     */
    private String[] TypePoint;
    /**
     * Accuracy, altitude and time keep the raw intent strings and are sent back as they are on
     * save; time is only formatted for display.
     */
    private String accuracy;
    private String altitude;
    private String time;
    EditText TLat;
    EditText TLng;
    EditText TE;
    EditText editDescription;
    public Spinner spTypePoint;
    ClipboardManager clipboardManager;
    /**
     * Text that paste writes into the coordinate fields, taken from the clipboard in onCreate or
     * set by copy.
     */
    String BufferTextLat = "", BufferTextLng = "";
    /**
     * Numeric type code from the intent (default 0); onStart matches it against lib.TypePointIndex
     * to keep that type in the list and preselect it.
     */
    private int spTypePointSelcted;
    /**
     * Null or empty means the point has no stored folders to look up.
     */
    String id = "";
    Button btFolders;
    ListView lvFolders;
    /**
     * Static and replaced on each onCreate; the folder list view works on this same object.
     */
    public static ArrayList<String> FilterFolders = new ArrayList<>();
    TextView twAccuracy, textViewAccuracy, twAlt, textViewAltitude, Ttime;
    @Override
    public void onBackPressed() {
        // CLEAR_TOP finishes activities above an existing MapsActivity and SINGLE_TOP reuses that
        // instance; nothing is broadcast, so edits are dropped.
        Intent iGoToMaps = new Intent(this, MapsActivity.class);
        iGoToMaps.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(iGoToMaps);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context makes resources, including the strings read in onCreate, load in
        // lib.Language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lib.Language));
    }
    public SharedPreferences AppSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_edit);
        AppSettings = getSharedPreferences("settings", MODE_PRIVATE);
        TypePoint = getResources().
                getStringArray(R.array.TypePoint);
        // Any failure while filling the views is reported through lib.msg and leaves the remaining
        // views unfilled.
        try {
            spTypePointSelcted = getIntent().getIntExtra("spTypePoint", 0);
            setContentView(R.layout.activity_edit);
            TE = findViewById(R.id.editText);
            TLat = findViewById(R.id.editLat);
            TLng = findViewById(R.id.editLng);
            editDescription = findViewById(R.id.editDescription);
            editDescription.setText(getIntent().getStringExtra("description"));
            spTypePoint = findViewById(R.id.spTypePoint);
            textViewAccuracy = findViewById(R.id.textViewAccuracy);
            twAccuracy = findViewById(R.id.twAccuracy);
            textViewAltitude = findViewById(R.id.textViewAltitude);
            twAlt = findViewById(R.id.twAlt);
            Ttime = findViewById(R.id.textViewTime);
            id = getIntent().getStringExtra("id");
            TE.setText(getIntent().getStringExtra("TE"));
            TLat.setText(getIntent().getStringExtra("TLat"));
            TLng.setText(getIntent().getStringExtra("TLng"));
            btPaste = findViewById(R.id.btPaste);
            accuracy = getIntent().getStringExtra("accuracy");
            btFolders= findViewById(R.id.btFolders);
            lvFolders=findViewById(R.id.lvFolders);

            String s;
            // A known point reads its folders from the database; otherwise lib.CheckFolderByMonth
            // supplies them; both give ";"-separated ids.
            if(id!=null && !id.equals("")){
                s=CheckPointIdFolders(id);
            }else{
                s=lib.CheckFolderByMonth();
            }
            // lib.InitListFolders edits this same list, and the save reads the result back.
            FilterFolders=lib.StrToArrayList(s);


            lib.InitListFolders(lvFolders,FilterFolders,EditActivity.this);


            // The button shows the folder count as a red badge, for example "2" for two folders.
            if(FilterFolders.size()>0){
                btFolders.setBackgroundResource(R.drawable.round_button_silver_red);
                btFolders.setText(String.valueOf(FilterFolders.size()));
                btFolders.setTextColor(Color.RED);
            }else{
                btFolders.setTextColor(Color.BLACK);
                btFolders.setText("");
            }

            // Accuracy is hidden when missing, empty, "0" or the literal text "null".
            if (accuracy == null || accuracy.equals("") || accuracy.equals("0") || accuracy.equals("null")) {
                textViewAccuracy.setVisibility(View.GONE);
                twAccuracy.setVisibility(View.GONE);
            } else {
                textViewAccuracy.setText(accuracy);
            }
            try {
                altitude = getIntent().getStringExtra("altitude");
                if (altitude == null || altitude.equals("") || altitude.equals("null")) {
                    textViewAltitude.setVisibility(View.GONE);
                    twAlt.setVisibility(View.GONE);
                }
                textViewAltitude.setText(altitude);
            } catch (Exception e) {}
            time = getIntent().getStringExtra("time");
            // Missing time is stored as "" so the save sends an empty string; otherwise it is read
            // as epoch milliseconds, and a parse failure leaves the time view unchanged.
            if (time == null || time.equals("") || time.equals("0") || time.equals("null")) {
                time = "";
            } else
                try {
                    // Pattern gives hour:minute:second followed by day.month.year in the device's
                    // default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
                    Date DT = new Date(Long.parseLong(time));
                    Ttime.setText(sdf.format(DT));
                } catch (Exception e) {}
            // Selecting all the name text lets typing replace it at once.
            TE.selectAll();
            TE.requestFocus();
        }catch (Exception e){
            lib.msg(e);
        }
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The paste button is shown only when the clipboard holds "lat, lng"
        try {
            String sClip = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
            String[] Lat = sClip.split(", ");
            BufferTextLat = Lat[0].replace(",", ".");
            BufferTextLng = Lat[1].replace(",", ".");
            btPaste.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // INVISIBLE keeps the button's layout space.
            btPaste.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so returning from TypesActivity rebuilds the
        // list with the updated favourites, a ";"-separated code string.
        FavoriteStr = AppSettings.getString("TYPES", lib.DEFAULT_TYPES);
        FavoriteAL=new ArrayList<>();
        // Code "0" is always position 0, which is also the selection when no code matches.
        FavoriteAL.add("0");
        String[] Mas = FavoriteStr.split(";");
        ArrayList<String> DA = new ArrayList<String>();
        for (int i = 0; i < Mas.length; i++)
            DA.add(Mas[i]);
        int DAselect=0;
            // Example: favourites "3;5", current type 7, index order 3, 5, 7 gives FavoriteAL
            // ["0","3","5","7"] and DAselect 3.
            for (int i = 0; i < lib.TypePointIndex.length; i++) {
                {
                    if(lib.TypePointIndex[i]!="0"){
                        if( DA.indexOf(lib.TypePointIndex[i])!=-1 || Integer.parseInt(lib.TypePointIndex[i])==spTypePointSelcted )
                            FavoriteAL.add(lib.TypePointIndex[i]);
                        if(Integer.parseInt(lib.TypePointIndex[i])==spTypePointSelcted){
                            DAselect=FavoriteAL.size() - 1;
                        }
                    }
                }
            }
        MyCustomAdapter myCustomAdapter = new MyCustomAdapter(this, R.layout.row, FavoriteAL);
        spTypePoint.setAdapter(myCustomAdapter);
        spTypePoint.setSelection(DAselect, true);
    }

    public void onbtCancelClick(View view) {
        onBackPressed();
    }

    public void onbtSaveClick(View view) {

        String sTLat = TLat.getText().toString();
        String sTLng = TLng.getText().toString();
        // The save does nothing unless both coordinate fields have text.
        if (!sTLat.equals("") && !sTLng.equals("")) {
            // A decimal comma becomes a dot, so "55,7" is sent as "55.7".
            sTLat = sTLat.replace(",", ".");
            sTLng = sTLng.replace(",", ".");
            // The broadcast is delivered only inside this app; the "save" action tells it apart
            // from the area editor's "area_edit" on the same intent action.
            Intent intent = new Intent("ru.pribenia.offroadnavigator.EditActivity");
            intent.setPackage(getPackageName());
            intent.putExtra("action", "save");
            intent.putExtra("TEtext", TE.getText().toString());
            intent.putExtra("TLat", sTLat);

            intent.putExtra("TLng", sTLng);
            // ArrayAdapter item ids equal positions, so this picks the type code string from
            // FavoriteAL, not the spinner position.
            intent.putExtra("spTypePoint", (String) FavoriteAL.get((int) spTypePoint.getSelectedItemId()));
            intent.putExtra("time", time);
            intent.putExtra("accuracy", accuracy);
            intent.putExtra("altitude", altitude);
            intent.putExtra("editDescription", editDescription.getText().toString());
            try{
                // The folder list goes back as a ";"-separated string; if conversion fails the
                // extra is left out.
                intent.putExtra("PointFolders", lib.ArrayListToStr(FilterFolders));
            }catch (Exception r){}
        try {
            getApplicationContext().sendBroadcast(intent);
            Intent iGoToMaps = new Intent(this, MapsActivity.class);
            iGoToMaps.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(iGoToMaps);
            } catch (Exception r) {
                lib.msg(r);
            }
        }
    }

    /**
     * Writes the same "lat, lng" form that onCreate parses, and fills the buffers so paste works
     * straight away.
     */
    public void onbtbtCopyClick(View view) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("coordinates", TLat.getText() + ", " + TLng.getText()));
        lib.msg("Coordinates copied");
        BufferTextLat=TLat.getText().toString();
        BufferTextLng=TLng.getText().toString();
        btPaste.setVisibility(View.VISIBLE);
    }

    public void onbtbtPasteClick(View view) {
        try{
            TLat.setText(BufferTextLat);
            TLng.setText(BufferTextLng);
            lib.msg("Coordinates pasted");
        }catch (Exception e){}
    }



/**
 * Opening reloads the list from FilterFolders and turns the button into "OK"; closing restores the
 * checkbox icon and the folder count badge.
 */
public void onbtFoldersShowEdit(View v){
    if(lvFolders.getVisibility()!=View.VISIBLE){
        lib.InitListFolders(lvFolders,FilterFolders,EditActivity.this);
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

    /**
     * Favourites changed there are picked up by onStart when this screen returns.
     */
    public void onbtPlusClick(View v){
        try {
            startActivity(new Intent(getApplicationContext(), TypesActivity.class));
        }catch (Exception e){
            Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Type codes in spinner order, so a spinner position indexes this list; rebuilt by onStart.
     */
    private ArrayList FavoriteAL;
    private String FavoriteStr;
    /**
     * Inflates a fresh R.layout.row for both the closed spinner and the dropdown, ignoring
     * convertView, and shows the type's name and icon.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context context, int textViewResourceId, ArrayList objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            View row=null;
            try {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.row, parent, false);

                TextView main_text = row
                        .findViewById(R.id.twPoint_type);
                String typePoint = (String) FavoriteAL.get(position);
                ImageView left_icon = row.findViewById(R.id.icon);
                int index = lib.GetIndexByTypePoint(typePoint);
                main_text.setText(TypePoint[index]);
                int image_id = lib.GetImageByTypePoint( typePoint);

                // An image id of 0 leaves the layout's default icon.
                if (image_id != 0) {
                    left_icon.setImageResource(image_id);
                }
            }catch (Exception e){
                Toast.makeText(getContext(),e.getMessage(),Toast.LENGTH_LONG).show();
            }
            return row;
        }
    }
    /**
     * Returns the point's folder ids as "a;b;" with a trailing ";"; GROUP BY drops duplicates, and
     * no rows or a query error give "".
     */
    public String CheckPointIdFolders(String idPoint){
        String GroupIds="";
        try (Cursor cur = lib.db.rawQuery("SELECT idFolder FROM PointFolder WHERE idPoint = ? GROUP BY idFolder", new String[]{idPoint})) {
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
