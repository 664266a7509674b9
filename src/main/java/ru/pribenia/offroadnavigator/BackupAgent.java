package ru.pribenia.offroadnavigator;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

public class BackupAgent extends BackupAgentHelper {

    /**
     * Only flags the data as changed; the system runs the actual backup later on its own schedule.
     */
    static public void requestBackup(Context context){
        BackupManager backupManager = new BackupManager(context);
        backupManager.dataChanged();
    }

    // The name of the SharedPreferences file
    static final String PREFS = "settings";

    // A key to uniquely identify the set of backup data
    static final String PREFS_BACKUP_KEY = "settings";

    // Allocate helpers and add them to the backup agent
    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
                PREFS);
        addHelper(PREFS_BACKUP_KEY, helper);

        FileBackupHelper fileHelper = new FileBackupHelper(this, "MyPoints.txt");
        addHelper("data_", fileHelper);

        // FileBackupHelper resolves names under the files directory, so the path steps up into the
        // app's databases directory.
        FileBackupHelper dbHelper = new FileBackupHelper(this, "../databases/MyPoints.db");
        addHelper("MyPoints.db", dbHelper);
    }
}
