/*
 * Fills the update screen from the JSON passed in the intent and closes the screen when its
 * required fields can't be read.
 */
package com.dranotra.pg.YDownload;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the update JSON of app.example/update.php (extra "json"): version name, changes and a
 * button that opens the download link.
 */
public class ActivityUpdate extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        try {
            // getString and getInt throw JSONException when versionName, version or changes is
            // missing or can't be converted, which lands in the catch below and closes the screen.
            final JSONObject update = new JSONObject(getIntent().getStringExtra(Constants.JSON_EXTRA));
            ((TextView) findViewById(R.id.updateVersion)).setText(
                    getString(R.string.updateVersion, update.getString("versionName"), update.getInt("version")));
            ((TextView) findViewById(R.id.updateChanges)).setText(update.getString("changes"));
            findViewById(R.id.updateDownload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The link is read only on tap, with optString, so a missing link doesn't stop
                    // the screen from opening.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.optString("link"))));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }
}
