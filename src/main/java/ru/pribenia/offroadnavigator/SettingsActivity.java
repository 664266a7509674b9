/*
 * A settings screen that loads the "settings" SharedPreferences into radio buttons, seek bars, a
 * color button and text fields. Radio and color clicks only change fields of the activity. Nothing
 * is stored until onbtSaveClick, which writes every value, clamps the text sizes, stores the visit
 * time in minutes, applies the new text sizes straight to the views of lib.mapsActivity, requests
 * a backup and returns to MapsActivity. Cancel and Back return to MapsActivity without saving.
 */
package ru.pribenia.offroadnavigator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
    private RadioButton rbRu, rbEn, rbDefaultLn, rbBackupYes, rbBackupNo, rbMetric, rbImperial;
    private SeekBar sbLineWidth,sbArrowSize;
    Button btColor;
    private EditText edLastVisit,edRoadWidth,edLengthTextSize,edSpeedTextSize;
    String SettingLangauge;
    /**
     * The color button steps through this array in order, and the stored line color is always
     * taken from it by SelectedLineColorIndex.
     */
    int[] LineColor ={Color.BLACK, Color.BLUE, Color.CYAN, Color.DKGRAY, Color.GRAY, Color.GREEN, Color.LTGRAY, Color.MAGENTA,Color.RED,Color.WHITE,Color.YELLOW};
    /**
     * EnableBackup uses 1 for yes, -1 for no and 0 when nothing has been chosen.
     */
    int SelectedLineColor, SelectedLineColorIndex, LineWidth, ArrowSize, EnableBackup, SettingsRoadSize;
    SharedPreferences Settings;
    int units;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language in lib.Language is applied when the context is attached, before any string
        // resource is loaded.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lib.Language));
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MapsActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back the existing MapsActivity and finishes the
        // activities above it, including this one, instead of starting a new map screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_settings);
        setContentView(R.layout.activity_settings);

        rbRu = findViewById(R.id.rbRu);
        rbEn = findViewById(R.id.rbEn);
        rbDefaultLn = findViewById(R.id.rbDefaultLn);
        rbBackupYes = findViewById(R.id.rbBackupYes);
        rbBackupNo = findViewById(R.id.rbBackupNo);
        rbMetric = findViewById(R.id.rbMetric);
        rbImperial = findViewById(R.id.rbImperial);
        btColor = findViewById(R.id.btColor);
        edLastVisit = findViewById(R.id.edLastVisit);
        sbLineWidth = findViewById(R.id.sbLineWidth);
        sbArrowSize = findViewById(R.id.ArrowSize);
        edRoadWidth = findViewById(R.id.edRoadWidth);
        edLengthTextSize = findViewById(R.id.edLengthTextSize);
        edSpeedTextSize = findViewById(R.id.edSpeedTextSize);

        Settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // An empty string stands for the device's default language, as the radio choice at the end
        // of onCreate shows.
        SettingLangauge = Settings.getString("LANGUAGE", "");
        SelectedLineColor = Settings.getInt("LINE_COLOR", Color.RED);
        EnableBackup = Settings.getInt("ENABLE_BACKUP", 0);
        SettingsRoadSize = Settings.getInt("ROAD_SIZE", 16);
        units = Settings.getInt("SETTINGS_UNITS", 0);
        if (units == 0){
            rbMetric.setChecked(true);
        }
        else{
            rbImperial.setChecked(true);
        }

        // With the stored value 0 neither backup button is checked, and EnableBackup stays 0
        // unless the user taps one.
        if (EnableBackup == 1) {
            rbBackupYes.setChecked(true);
        } else if (EnableBackup == -1) {
            rbBackupNo.setChecked(true);
        }
        // A stored color not in LineColor falls back to index 0 (BLACK). The default, Color.RED, is
        // index 8.
        SelectedLineColorIndex=0;
        for (int i = 0; i < LineColor.length; i++) {
            if(LineColor[i]==SelectedLineColor){
                SelectedLineColorIndex=i;
                break;
            }
        }

        edRoadWidth.setText(String.valueOf(SettingsRoadSize));

        btColor.setBackgroundColor(SelectedLineColor);
        LineWidth = Settings.getInt("LINE_WIDTH", 18);
        ArrowSize = Settings.getInt("ARROW_SIZE", 3);
        sbLineWidth.setProgress(LineWidth);
        sbArrowSize.setProgress(ArrowSize);
        edLengthTextSize.setText(String.valueOf(Settings.getInt("SETTINGS_LENGTH_TEXT_SIZE", 54)));
        edSpeedTextSize.setText(String.valueOf(Settings.getInt("SETTINGS_SPEED_TEXT_SIZE", 50)));
        // LAST_VISIT is stored in minutes and shown in hours by integer division: the default 1440
        // shows as 24, and 90 would show as 1.
        edLastVisit.setText(String.valueOf(Settings.getInt("LAST_VISIT", 1440) / 60));

        if (SettingLangauge.equals("en")) {
            rbEn.setChecked(true);
        } else {
            if (SettingLangauge.equals("ru")) {
                rbRu.setChecked(true);
            } else {
                rbDefaultLn.setChecked(true);
            }
        }

    }

    public void onbtCancelClick(View v) {
        onBackPressed();
    }

    public void onrbEnClick(View v) {
        SettingLangauge="en";
    }

    public void onrbDefaultLnClick(View v) {
        SettingLangauge="";
    }

    public void onrbRusClick(View v) {
        SettingLangauge="ru";
    }

    public void rbBackupNoClick(View view) {
        EnableBackup=-1;
    }

    public void rbBackupYesClick(View view) {
        EnableBackup=1;
    }

    public void onbtSaveClick(View view) {
        SharedPreferences.Editor editor = Settings.edit();
            editor.putString("LANGUAGE",SettingLangauge);
            // Reading through the index gives the color that is shown on the button.
            editor.putInt("LINE_COLOR",LineColor[SelectedLineColorIndex]);
            editor.putInt("LINE_WIDTH",sbLineWidth.getProgress());
            editor.putInt("ARROW_SIZE",sbArrowSize.getProgress());
            editor.putInt("ENABLE_BACKUP",EnableBackup);
            editor.putInt("SETTINGS_UNITS",units);

        // Размер текста
        int SpeedTextSize;
        // An empty or non-numeric field falls back to 30, which is also the lowest value allowed
        // below.
        try {
            SpeedTextSize = Integer.parseInt(String.valueOf(edSpeedTextSize.getText()));
        }catch (Exception e){SpeedTextSize=30;}
        int LengthTextSize;
        try {
            LengthTextSize = Integer.parseInt(String.valueOf(edLengthTextSize.getText()));
        }catch (Exception e){LengthTextSize=30;}
        // Both sizes are clamped to 30..250. For example, 20 is saved as 30 and 300 as 250.
        if (SpeedTextSize<30) {SpeedTextSize=30;}
        if (SpeedTextSize>250) {SpeedTextSize=250;}
        if (LengthTextSize<30) {LengthTextSize=30;}
        if (LengthTextSize>250) {LengthTextSize=250;}
        editor.putInt("SETTINGS_LENGTH_TEXT_SIZE",LengthTextSize);
        editor.putInt("SETTINGS_SPEED_TEXT_SIZE",SpeedTextSize);

        // Applies the sizes to the map's speed and length views at once. This relies on
        // lib.mapsActivity being set.
        lib.mapsActivity.twSpeed.setTextSize(SpeedTextSize);
        lib.mapsActivity.twl.setTextSize(LengthTextSize);

        int RoadSize;
        // The road width is not clamped. A value that fails to parse falls back to 16, the same
        // default used when loading.
        try {
            RoadSize = Integer.parseInt(edRoadWidth.getText().toString());
        }catch (Exception e){RoadSize=16;}

        int HoursVisit;
        try {
            // A value that fails to parse falls back to 24 hours, which is 1440 minutes, the load
            // default.
            HoursVisit = Integer.parseInt(edLastVisit.getText().toString());
        } catch (Exception e){HoursVisit=24;}
        editor.putInt("ROAD_SIZE",RoadSize);
        // Stored in minutes. For example, 3 hours is saved as 180.
        editor.putInt("LAST_VISIT",HoursVisit*60);
        // apply() writes to disk in the background. The in-memory values change at once.
        editor.apply();
        BackupAgent.requestBackup(getBaseContext());

        onBackPressed();
    }

    public void onbtColorClick(View view) {
        // Wraps around: after index 10 (YELLOW) comes index 0 (BLACK).
        if (SelectedLineColorIndex<LineColor.length-1){
            SelectedLineColorIndex++;
        }
        else{
            SelectedLineColorIndex=0;
        }
        btColor.setBackgroundColor(LineColor[SelectedLineColorIndex]);
        SelectedLineColor=LineColor[SelectedLineColorIndex];
    }

    public void rbMetricClick(View view) {
        units = 0;
    }

    public void rbImperialClick(View view) {
        units = 1;
    }
}
