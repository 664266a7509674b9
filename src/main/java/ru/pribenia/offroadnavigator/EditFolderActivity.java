/*
 * Lets the user add, rename and delete ordinary folders in the Folder table. onCreate binds the
 * views into static fields, resets edit_id_folder and calls InitListEditFolders.
 * InitListEditFolders builds a single-choice list whose rows carry each folder's colour and id.
 * Tapping a row puts its name in the edit field, stores its id in edit_id_folder and shows the
 * delete button, while the add button clears that selection. Save and delete act on
 * edit_id_folder, where 0 means a new folder, and then return to MapsActivity.
 */
package ru.pribenia.offroadnavigator;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class EditFolderActivity extends AppCompatActivity {

    static Button btDeleteFolder;
    Button btSaveFolder, btAddFolder;
    public static EditText etFolderName;
    static ListView lvFolders;
    /**
     * Id of the selected folder, or 0 when none is selected. It is static so that the static
     * InitListEditFolders and its row listeners can share it with the button handlers.
     */
    public static int edit_id_folder;

    public static void InitListEditFolders() {
        try {

            // Rows with a non-empty special_ind are left out, so only ordinary folders can be
            // edited here.
            Cursor c = lib.db.rawQuery(" SELECT id, name, color FROM Folder " +
                    "WHERE (special_ind IS NULL OR special_ind ='') " +
                    "ORDER BY sort", null);

            // The three arrays are index-aligned, so position idx holds one folder's name, colour
            // and id. An empty result gives zero-length arrays and an empty list.
            final String fields[] = new String[c.getCount()];
            final int fields_color[] = new int[c.getCount()];
            final int id_folder[] = new int[c.getCount()];

            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    int idx = 0;
                    do {
                        id_folder[idx] = c.getInt(0);
                        fields[idx] = c.getString(1);
                        fields_color[idx] = c.getInt(2);
                        idx++;
                    } while (c.moveToNext());
                }
            }
            c.close();

            // The list stays hidden while the adapter is built, and onCreate makes it visible
            // afterwards.
            lvFolders.setVisibility(View.INVISIBLE);
            lvFolders.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(lvFolders.getContext(),
                            android.R.layout.simple_list_item_single_choice, fields) {
                        @Override
                        public View getView(int position,
                                            View convertView,
                                            ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            final CheckedTextView ctv = view.findViewById(android.R.id.text1);
                            try {
                                // colour and folder id are taken from the row's position
                                int i = position;
                                ctv.setBackgroundColor(fields_color[i]);
                                // The tag holds the folder id, which the click listener reads back
                                // into edit_id_folder.
                                ctv.setTag(id_folder[i]);
                            }
                            catch (Exception e)
                            {
                            }

                            // The row's own listener handles selection. It unchecks every row
                            // currently attached to the list and then checks the tapped one.
                            ctv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    try {
                                        for (int i = 0; i < lvFolders.getChildCount(); i++) {
                                            CheckedTextView ct = lvFolders.getChildAt(i).findViewById(android.R.id.text1);
                                            ct.setChecked(false);
                                        }
                                    }
                                    catch (Exception e) {}

                                    CheckedTextView ct = (CheckedTextView)v;
                                    etFolderName.setText(ct.getText());
                                    ct.setChecked(true);
                                    edit_id_folder = (Integer) ct.getTag();
                                    btDeleteFolder.setVisibility(View.VISIBLE);
                                }
                            });

                            return view;
                        }
                    };
            lvFolders.setAdapter(adapter);
        }
        catch (Exception e)
        {
            lib.msg(e);
        }
    }

    public void BackPressed()
    {
        Intent intent = new Intent(this, MapsActivity.class);
        // If MapsActivity is already in the back stack, the activities above it, including this
        // one, are finished and the existing instance is reused.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void OnbtAddFolderClick(View v)
    {
        // Setting this to 0 makes the next save insert a new folder instead of updating one.
        edit_id_folder = 0;
        try {
            for (int i = 0; i < lvFolders.getChildCount(); i++) {
                CheckedTextView ct = lvFolders.getChildAt(i).findViewById(android.R.id.text1);
                ct.setChecked(false);
            }
        }
        catch (Exception e) {}
        etFolderName.setText("");
        btDeleteFolder.setVisibility(View.INVISIBLE);
    }

    public void OnbtDeleteFolderClick(View v)
    {
        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this);
        ad.setMessage(getString(R.string.delete) + "?");
        ad.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {

                // Point links to the folder are deleted first, then the folder row itself.
                lib.db.execSQL("DELETE FROM PointFolder WHERE idFolder = " + edit_id_folder);
                lib.db.execSQL("DELETE FROM Folder WHERE id = " + edit_id_folder);

                // The folder filter is emptied both in memory and in the saved FILTER_FOLDERS
                // setting, so neither can still list the removed folder.
                lib.FilterFolders.clear();
                lib.SaveStringSettings("FILTER_FOLDERS", "");

                BackPressed();
            }
        });
        ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        ad.create().show();
    }

    public void OnbtSaveFolderClick(View v)
    {
        // An empty name does nothing and the screen stays open. A name of only spaces passes this
        // check.
        if (etFolderName.getText().toString().equals("")) return;

        // With a selected id, only the name is updated. Otherwise a row is inserted with a null
        // special_ind, which keeps it in the list query, a colour of '-1' and a sort of 0.
        if (edit_id_folder > 0) {
            lib.db.execSQL("update Folder set name = ?" +
                    " where id = " + edit_id_folder, new Object[]{etFolderName.getText().toString()}); }
        else
            lib.db.execSQL("insert into Folder(" +
                    " name, special_ind, color, sort)" +
                    " values (?,null,'-1', 0)", new Object[]{etFolderName.getText().toString()});

        BackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_folder);

        // The views must be bound before InitListEditFolders runs, because it uses lvFolders
        // directly.
        lvFolders = findViewById(R.id.lvFolders);
        btDeleteFolder = findViewById(R.id.btDeleteFolder);
        btDeleteFolder.setVisibility(View.INVISIBLE);
        btSaveFolder = findViewById(R.id.btSaveFolder);
        btAddFolder = findViewById(R.id.btAddFolder);
        etFolderName = findViewById(R.id.etFolderName);
        // The static id is reset here because it keeps its value from a previous visit to this
        // screen.
        edit_id_folder = 0;

        InitListEditFolders();
        lvFolders.setVisibility(View.VISIBLE);
    }
}
