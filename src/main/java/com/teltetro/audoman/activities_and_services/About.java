/*
 * Shows the app name and its version in one centred text view built in code, with no layout file.
 */
package com.teltetro.audoman.activities_and_services;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.teltetro.audoman.R;

/**
 * The app's name and version.
 */
public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty version is shown if the package lookup fails.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(20);
        text.setText(getString(R.string.app_name) + "\n" + getString(R.string.version, version));
        setContentView(text);
    }
}
