/*
 * Shows, creates and edits time-stamped text reports for one parent record, given by the id_parent
 * and type_report intent extras; each report can have one photo. onCreate binds the views and
 * calls InitReport, which either loads the newest report in read-only mode or opens a blank report
 * in edit mode. The button handlers switch between these modes by changing button visibility, and
 * step through the reports in time order. Fields hold the shared state: id is the current report
 * and is null until it is inserted, id_photo is its stored photo, and new_photoFile is a pending
 * photo in a temp file that SavePage copies to a permanent file.
 */
package ru.pribenia.offroadnavigator;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class EditReportActivity extends AppCompatActivity {
    /**
     * The mode is expressed only by which of these buttons are visible, so every mode method sets
     * the full group it needs.
     */
    private Button
            btNext,
            btPrevions,
            bt_delete,
            bt_photo,
            bt_attach,
            bt_new,
            bt_return,
            bt_delete_photo,
            bt_edit,
            bt_save;

    /**
     * onActivityResult uses these request codes to tell a camera result from a gallery result.
     */
    static  final  int  REQUEST_TAKE_PHOTO = 3;
    static  final  int  PICK_PHOTO = 4;
    /**
     * Passed to requestPermissions when the camera permission is missing.
     */
    static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    ImageView iv_thumbnail;

    /**
     * A null id makes SavePage insert a new report instead of updating an existing one.
     */
    String id = null;
    EditText editInfo;
    TextView tvDate;
    /**
     * Used both to display and to parse the date field, so a saved time keeps only minute
     * precision: a stored time of 14:05:37 is shown as 14:05 and saved back as 14:05:00.
     */
    SimpleDateFormat formatForDateNow;
    EditText editTextDateTime;
    String info;
    long time_long;
    String type_report;
    String id_parent;
    /**
     * The name relative to the app's external Pictures directory; LoadData builds
     * photoFilenameFullPath from it.
     */
    String photoFilename;
    String photoFilenameFullPath;
    /**
     * Non-null while a captured or picked photo waits in the temp file to be copied by SavePage.
     */
    File new_photoFile;
    /**
     * Non-null when the current report has a stored photo; EditReport uses it to offer
     * delete-photo instead of new-photo buttons.
     */
    String id_photo;
    String id_previons;
    String id_next;

    /**
     * Kept between starting the camera and its result, because the camera writes the image to this
     * URI instead of returning it in the intent.
     */
    Uri photoURI;



    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context with the chosen language, so getString and the layout resolve to
        // that locale.
        super.attachBaseContext(MyContextWrapper.wrap(context, lib.Language));
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MapsActivity to the front and finishes the
     * activities above it, including this one, instead of stacking a new map screen.
     */
    void GoBack(){
        Intent intent = new Intent(this, MapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }


    /**
     * Edit mode hides navigation and the new button. A report holds at most one visible photo, so
     * photo capture is offered only when id_photo is null.
     */
    private void EditReport() {
        bt_edit.setVisibility(View.INVISIBLE);
        bt_save.setVisibility(View.VISIBLE);
        bt_new.setVisibility(View.INVISIBLE);
        bt_delete.setVisibility(View.VISIBLE);
        btNext.setVisibility(View.INVISIBLE);
        btPrevions.setVisibility(View.INVISIBLE);
        bt_return.setVisibility(View.VISIBLE);

        EditTextData(true);

        if(id_photo != null) {
            bt_delete_photo.setVisibility(View.VISIBLE);
            bt_attach.setVisibility(View.INVISIBLE);
            bt_photo.setVisibility(View.INVISIBLE);
        } else {
            bt_attach.setVisibility(View.VISIBLE);
            bt_photo.setVisibility(View.VISIBLE);
            bt_delete_photo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only the date field is enabled or disabled; for the info field only clickability changes.
     * The white or transparent backgrounds show the user which state the fields are in.
     */
    private void EditTextData(boolean flag)
    {
        editTextDateTime.setEnabled(flag);
        editInfo.setClickable(flag);

        if(flag) {
            editInfo.setBackgroundColor(Color.WHITE);
            editTextDateTime.setBackgroundColor(Color.WHITE);
        }else {
            editInfo.setBackgroundColor(Color.TRANSPARENT);
            editTextDateTime.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    /**
     * Buttons for browsing when exactly one report exists: no previous or next report to move to.
     */
    private void First1Report() {
        bt_edit.setVisibility(View.VISIBLE);
        bt_save.setVisibility(View.INVISIBLE);
        bt_new.setVisibility(View.VISIBLE);
        bt_attach.setVisibility(View.INVISIBLE);
        bt_photo.setVisibility(View.INVISIBLE);
        bt_delete.setVisibility(View.INVISIBLE);
        bt_delete_photo.setVisibility(View.INVISIBLE);
        btNext.setVisibility(View.INVISIBLE);
        btPrevions.setVisibility(View.INVISIBLE);
        bt_return.setVisibility(View.VISIBLE);
    }

    /**
     * Buttons for browsing the newest of several reports, so only the move to an older one is
     * offered.
     */
    private void First2Report() {
        bt_edit.setVisibility(View.VISIBLE);
        bt_save.setVisibility(View.INVISIBLE);
        bt_new.setVisibility(View.VISIBLE);
        bt_attach.setVisibility(View.INVISIBLE);
        bt_photo.setVisibility(View.INVISIBLE);
        bt_delete.setVisibility(View.INVISIBLE);
        bt_delete_photo.setVisibility(View.INVISIBLE);
        btNext.setVisibility(View.INVISIBLE);
        btPrevions.setVisibility(View.VISIBLE);
        bt_return.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the newest report of this parent and counts the reports. With 0 reports the form goes
     * blank; with 1 it uses First1Report; with 3 it uses First2Report. In both loaded cases the
     * newest report is shown read-only.
     */
    private void InitReport(){
        HidePhoto();

        try {
            id = queryString("SELECT id FROM Report WHERE " +
                    "id_parent = ?" +
                    " and type_parent = ?" +
                    " ORDER BY time DESC Limit (1)", id_parent, type_report);
            // queryString gives an empty string when no row exists, which is turned into null
            // here.
            if(id.equals(""))
                id = null;

            int res = Integer.parseInt(queryString("SELECT COUNT(*) FROM Report WHERE " +
                    "id_parent = ?" +
                    " and type_parent = ?", id_parent, type_report));

            if(id == null){
                NewReport();
            }
            else if(res == 1) {
                First1Report();
                EditTextData(false);
                LoadData(id);
            }
            else if(res > 1) {
                First2Report();
                EditTextData(false);
                LoadData(id);
            }

        } catch (Exception e) {
            lib.msg(e);
        }
    }

    /**
     * Returns the first column of the first row, or an empty string when there is no row or the
     * value is SQL NULL. The try-with-resources closes the cursor on every path.
     */
    private String queryString(String sql, String... args) {
        try (Cursor cursor = lib.db.rawQuery(sql, args)) {
            if (cursor.moveToFirst() && cursor.getString(0) != null)
                return cursor.getString(0);
        }
        return "";
    }

    /**
     * Returns 0 when there is no row. Callers treat a result that is not above 0 as "no such
     * report".
     */
    private int queryInt(String sql, String... args) {
        try (Cursor cursor = lib.db.rawQuery(sql, args)) {
            if (cursor.moveToFirst())
                return cursor.getInt(0);
        }
        return 0;
    }

    /**
     * The report row is matched on parent, type and id, and id is set only when it matches. The
     * photo lookup that follows uses the id field.
     */
    private void LoadData(String id_report){
        Cursor cursor = lib.db.rawQuery("SELECT info, time FROM Report WHERE " +
                        "id_parent = ?" +
                        " and type_parent = ?" +
                        " and id = ?",
                new String[]{id_parent, type_report, id_report});
        if (cursor.moveToFirst()) {
            id = id_report;
            info = cursor.getString(0);
            time_long = cursor.getLong(1);

            editInfo.setText(info);
            editTextDateTime.setText(formatForDateNow.format(time_long));
        }


        // Reset before the lookup so a report without a photo does not inherit the previous
        // report's photo.
        id_photo = null;
        photoFilename = null;
        cursor.close();
        // When several photos are stored, only the one with the highest id is shown.
        cursor = lib.db.rawQuery("SELECT id, file_name FROM ReportPhoto WHERE "+
                        "id_report = ?" +
                        " ORDER BY id DESC Limit (1)",
                new String[]{id});
        if (cursor.moveToFirst()) {
            id_photo = cursor.getString(0);
            photoFilename = cursor.getString(1);
        }
        cursor.close();

        if(photoFilename != null) {
            try {
                // Builds the same path that createImageFile used when the photo was saved.
                photoFilenameFullPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" +  photoFilename;
                Bitmap bp_photo = BitmapFactory.decodeFile(photoFilenameFullPath);
                ShowPhoto(bp_photo);
            } catch (Exception e) {
                lib.msg(e);
            }
        }
    }

    /**
     * Clears the current report and any pending photo, then shows an empty editable form with the
     * current time. Delete is hidden because nothing has been stored yet.
     */
    private void NewReport() {
        id = null;
        id_photo = null;
        new_photoFile = null;
        // Resource 0 clears whatever image the thumbnail held.
        iv_thumbnail.setImageResource(0);

        EditReport();
        bt_delete.setVisibility(View.INVISIBLE);
        EditTextData(true);

        editTextDateTime.setText(formatForDateNow.format(System.currentTimeMillis()));
        editInfo.setText("");
        editInfo.requestFocus();
    }

    /**
     * Copies the whole source, from position 0 through its size, into destFile. FileOutputStream
     * truncates destFile first. Both channels are closed even when the transfer throws.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {

        try (FileChannel source = new FileInputStream(sourceFile).getChannel();
             FileChannel destination = new FileOutputStream(destFile).getChannel()) {
            destination.transferFrom(source, 0, source.size());
        }
    }

    /**
     * The name is type, underscore, report id, ".jpg"; for example report 12 of type X gives
     * X_12.jpg. createNewFile's false result for an existing file is ignored, so that file is
     * reused and overwritten by the copy.
     */
    private File createImageFile(String id_report, String name_image_file) throws IOException {
        // Create an image file name
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir + "/" + name_image_file + "_" + id_report + ".jpg");
        image.createNewFile();

        return image;
    }

    /**
     * Every pending photo uses this one fixed name, so a new capture or pick replaces the previous
     * pending image.
     */
    private File createTempImageFile() throws IOException {
        // Create an image file name
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir + "/temp_file");
        image.createNewFile();

        return image;
    }

    /**
     * Shows the capture and attach buttons whatever mode the other buttons are in; callers adjust
     * them afterwards when needed.
     */
    void HidePhoto(){
        iv_thumbnail.setVisibility(View.INVISIBLE);
        iv_thumbnail.setImageResource(0);
        bt_photo.setVisibility(View.VISIBLE);
        bt_attach.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the report with the smallest time strictly later than the given report's time. With
     * times 100, 200 and 200, a step from 100 reaches one of the 200s, and from there the other
     * 200 is never reached.
     */
    int IdNext(String id_report){
        return queryInt("SELECT id FROM Report WHERE " +
                "id_parent = ?" +
                " and type_parent = ?" +
                " AND time > " +
                "(SELECT time FROM Report WHERE id = ?) ORDER BY time ASC Limit (1)",
                id_parent, type_report, id_report);
    }

    /**
     * Mirror of IdNext: the report with the largest time strictly earlier than the given one, or 0
     * when there is none.
     */
    int IdPrevions(String id_report){
        return queryInt("SELECT id FROM Report WHERE " +
                "id_parent = ?" +
                " and type_parent = ?" +
                " AND time < " +
                "(SELECT time FROM Report WHERE id = ?) ORDER BY time DESC Limit (1)",
                id_parent, type_report, id_report);
    }

    /**
     * After deletion InitReport chooses the newest remaining report again, or a blank form when
     * none remain.
     */
    public void QuestionDeletePage() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String str = getString(R.string.delete) + "?";
            builder.setCancelable(false)
                    .setMessage(str)
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The listener's int parameter is also named id and hides the field,
                            // so the field is reached through EditReportActivity.this.
                            lib.RemoveReport(EditReportActivity.this.id);
                            InitReport();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null);
            AlertDialog alert = builder.create();
            alert.show();
    }

    public void QuestionDeletePhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String str = getString(R.string.delete_photo) + "?";
        builder.setCancelable(false)
                .setMessage(str)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    // Removes the stored photo, clears both photo fields so LoadData-derived state
                    // stays consistent, and returns to edit mode with the capture buttons.
                    public void onClick(DialogInterface dialog, int id) {
                        lib.RemoveReportPhoto(id_photo);
                        id_photo = null;
                        photoFilename = null;
                        HidePhoto();
                        EditReport();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns false, without saving, on an unparseable date (the field turns red), on an empty
     * text with no pending photo, or when the insert gives no id. Otherwise it inserts or updates
     * the report, stores any pending photo, and returns true.
     */
    public boolean SavePage() {
        try {
            time_long = formatForDateNow.parse(editTextDateTime.getText().toString()).getTime();
        } catch (ParseException e) {
            editTextDateTime.setBackgroundColor(Color.RED);
            return false;
        }

        // Empty text is accepted when a photo is pending, so a report can be a photo only.
        if(editInfo.getText().toString().equals("") && new_photoFile == null)
            return false;


        if(id == null) {
            id = lib.AddReport(id_parent, type_report, time_long, editInfo.getText().toString());
            // When the insert returns no id, the date field is reset to the current time and the
            // save fails.
            if(id == null) {
                editTextDateTime.setText(formatForDateNow.format(System.currentTimeMillis()));
                return false;
            }
        }
        else if(id != null) {
            lib.UpdateReport(id, time_long, editInfo.getText().toString());
        }

        // The pending photo is copied from the shared temp file to a permanent file named after
        // the report, then registered and no longer pending. A copy failure is reported but the
        // save still returns true.
        if(id != null && new_photoFile != null) {
            try {
                File file = createImageFile(id, type_report);
                copyFile(new_photoFile, file);
                lib.AddReportPhoto(id, file.getName());
                new_photoFile = null;
            } catch (IOException e) {
                lib.msg(e);
            }
        }

        return true;
    }

    /**
     * Only one photo per report is displayed, so the capture and attach buttons are hidden while a
     * thumbnail is shown.
     */
    void ShowPhoto(Bitmap bitmap){
        iv_thumbnail.setImageBitmap(bitmap);
        iv_thumbnail.setVisibility(View.VISIBLE);
        bt_photo.setVisibility(View.INVISIBLE);
        bt_attach.setVisibility(View.INVISIBLE);
    }

    public void ShowPhoto(View v) {
        File file = new File(photoFilenameFullPath);
        Uri uri;

        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(EditReportActivity.this, getPackageName() +".provider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        startActivity(new Intent()
                .setAction(Intent.ACTION_VIEW)
                .setDataAndType(uri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

    }

    /**
     * A camera result is read back from photoURI and then saved straight away. A gallery result
     * falls through the switch to the code below; other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bp_photo;

        switch (requestCode) {

            case REQUEST_TAKE_PHOTO:
                if (resultCode == RESULT_OK){
                    try {
                        bp_photo = MediaStore.Images.Media.getBitmap(EditReportActivity.this.getContentResolver(), photoURI);
                        ShowPhoto(bp_photo);
                    } catch (Exception e) {
                        lib.msg(e);
                    }
                    // Runs even if the bitmap could not be loaded, because new_photoFile already
                    // holds the captured image for SavePage to copy.
                    SavePage();
                }
                return;

            case PICK_PHOTO:
                // Breaks out of the switch so the gallery handling below runs.
                break;

            default:
                return;
        }

        // Gallery results go on to read the image returned in the intent data
        if (resultCode == RESULT_OK && data != null) {
            try {
                Uri imgUri = data.getData();
                try (InputStream in = getContentResolver().openInputStream(imgUri)) {
                    bp_photo = BitmapFactory.decodeStream(in);
                }

                try {
                    new_photoFile = createTempImageFile();

                    try (FileOutputStream out = new FileOutputStream(new_photoFile)) {
                        // Re-encodes the picked image as JPEG at quality 100 into the temp file,
                        // so SavePage copies a file of known format.
                        bp_photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    lib.msg(e);
                }

                ShowPhoto(bp_photo);
            } catch (Exception e) {
                lib.msg(e);
            }
            // The result of the automatic save is ignored, so the screen stays in its current
            // mode.
            SavePage();
        }
    }

    /**
     * Asks for confirmation only when a never-saved report in edit mode has text and no pending
     * photo; every other case leaves at once.
     */
    @Override
    public void onBackPressed() {
        if(bt_save.getVisibility() == View.VISIBLE && id == null && !editInfo.getText().toString().equals("") && new_photoFile == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String str = getString(R.string.cancel) + "?";
            builder.setCancelable(false)
                    .setMessage(str)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            GoBack();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        // Declining just dismisses the dialog and keeps the user on the form.
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else
            GoBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_report);

        // Both extras filter every report query, so they define which reports this screen can
        // reach.
        id_parent = getIntent().getStringExtra("id_parent");
        type_report = getIntent().getStringExtra("type_report");
        formatForDateNow = new SimpleDateFormat("HH:mm dd.MM.yyyy");

        editInfo = findViewById(R.id.editInfo);
        bt_photo = findViewById(R.id.bt_photo);
        bt_attach = findViewById(R.id.bt_attach);
        btNext = findViewById(R.id.btNext);
        btPrevions = findViewById(R.id.btPrevions);
        bt_delete = findViewById(R.id.bt_delete);
        tvDate = findViewById(R.id.tvDate);
        editTextDateTime = findViewById(R.id.editTextDateTime);
        iv_thumbnail = findViewById(R.id.iv_thumbnail);
        bt_new = findViewById(R.id.bt_new);
        bt_return = findViewById(R.id.bt_return);
        bt_delete_photo = findViewById(R.id.bt_delete_photo);
        bt_edit = findViewById(R.id.bt_edit);
        bt_save = findViewById(R.id.bt_save);

        // Must follow the view lookups, since InitReport changes button and field state.
        InitReport();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onbNew(View view) {
        NewReport();
    }

    public void onbtSaveClick(View view) {
        // After a successful save, the newest report is reloaded, which may differ from the one
        // just saved if its time is earlier.
        if(SavePage())
            InitReport();
    }

    public void onbtDelete(View view) {
        QuestionDeletePage();
    }

    /**
     * When the camera permission is missing, it is requested and no camera starts, so the user has
     * to press the button again after granting it.
     */
    public void onbtPhoto(View view) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        }
        else {

            try {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With no app able to handle ACTION_IMAGE_CAPTURE, nothing happens.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                    try {
                        // The temp file is created first so the camera has a target for
                        // EXTRA_OUTPUT and SavePage later has a file to copy.
                        new_photoFile = createTempImageFile();
                    } catch (IOException e) {
                        lib.msg(e);
                    }

                    if (new_photoFile != null) {

                        try {
                            photoURI = FileProvider.getUriForFile(EditReportActivity.this,
                                    "ru.example.offroadnavigator.provider",
                                    new_photoFile);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                        } catch (Exception e) {
                            lib.msg(e);
                        }

                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public void onbtAttach(View view) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        startActivityForResult(pickIntent, PICK_PHOTO);
    }

    /**
     * Moves to the next report in time, then looks one step further. If another report exists,
     * btNext stays; if not, the newest is shown and bt_new replaces it. btPrevions is always shown
     * because an older report was just left.
     */
    public void onbtNext(View view) {
        iv_thumbnail.setVisibility(View.INVISIBLE);
        iv_thumbnail.setImageResource(0);

        id = String.valueOf(IdNext(id));

        EditTextData(false);
        LoadData(id);
        if(IdNext(id) > 0) {
            btNext.setVisibility(View.VISIBLE);
            bt_new.setVisibility(View.INVISIBLE);
        }else {
            bt_new.setVisibility(View.VISIBLE);
            btNext.setVisibility(View.INVISIBLE);
            bt_new.setVisibility(View.VISIBLE);
        }
        btPrevions.setVisibility(View.VISIBLE);
    }

    /**
     * Moves to the previous report in time and keeps btPrevions only if an even older report
     * exists. btNext is always shown because a newer report was just left.
     */
    public void onbtPrevions(View view) {
        iv_thumbnail.setVisibility(View.INVISIBLE);
        iv_thumbnail.setImageResource(0);

        id = String.valueOf(IdPrevions(id));

        EditTextData(false);
        LoadData(id);
        if(IdPrevions(id) > 0) {
            btPrevions.setVisibility(View.VISIBLE);
        }else {
            btPrevions.setVisibility(View.INVISIBLE);
        }
        bt_new.setVisibility(View.INVISIBLE);
        btNext.setVisibility(View.VISIBLE);
    }

    public void onbtReturnClick(View view) {
        // Goes through onBackPressed so the unsaved-report confirmation applies here too.
        onBackPressed();
    }

    public void onbtDeletePhoto(View view) {
        QuestionDeletePhoto();
    }

    public void onbtEdit(View view) {
        // Switches the currently shown report into edit mode; SavePage then updates it because id
        // is set.
        EditReport();
    }
}
