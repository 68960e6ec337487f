/*
 * Start-up screen that makes sure storage permission is held before the first scan. It starts work
 * at once when the permission is granted, and otherwise asks and waits for the answer. The work
 * scans the library on a pool thread, then on the main thread stores the current version code and
 * opens AudioHome. A refusal shows a message and closes the screen.
 */
package com.teltetro.audoman.activities_and_services;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.teltetro.audoman.LibraryScanner;
import com.teltetro.audoman.R;

/**
 * First run, update or missing storage permission: asks for the permission, scans the library,
 * stores the version and opens AudioHome.
 */
public class Initializer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Already granted: the scan starts without a prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initialize();
        } else {
            // Request code 100 is not checked in the result handler below.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the prompt is dismissed, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initialize();
        } else {
            Toast.makeText(this, R.string.permissionDialogMsg, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void initialize() {
        // The thread pool, so this scan does not wait behind other AsyncTasks on the serial
        // executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // run is called, not start, so the scan occurs on this pool thread and
                // onPostExecute follows its end. broadcast is false, so no events are sent.
                new LibraryScanner(getApplicationContext(), false).run();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    // Stored only after the scan has finished.
                    int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    PreferenceManager.getDefaultSharedPreferences(Initializer.this).edit()
                            .putInt(getString(R.string._prefs_key_last_known_version), versionCode).apply();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                startActivity(new Intent(Initializer.this, AudioHome.class));
                // Finished, so Back from AudioHome does not return here.
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
