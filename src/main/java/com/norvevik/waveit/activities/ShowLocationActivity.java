/*
 * Edits a latitude and longitude and hands them back as a Location result. The caller builds the
 * start intent with the static getIntent, and its location, if any, fills the two fields. The save
 * button parses both fields and, only when both parse, finishes with RESULT_OK and the new
 * Location under the same key.
 */
package com.norvevik.waveit.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norvevik.waveit.R;

/**
 * Lets the user set a show's location by its latitude and longitude, and returns it under
 * "key_location".
 */
public class ShowLocationActivity extends AppCompatActivity {

    private static final String KEY_LOCATION = "key_location";

    private EditText editLatitude;
    private EditText editLongitude;

    /**
     * This static overload only builds the start intent; the no-argument getIntent in onCreate is
     * the activity's own and returns that intent. A null location is stored as is, and onCreate
     * then leaves the fields blank.
     */
    public static Intent getIntent(Context context, Location location) {
        Intent intent = new Intent(context, ShowLocationActivity.class);
        intent.putExtra(KEY_LOCATION, location);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_location);
        editLatitude = (EditText) findViewById(R.id.input_latitude);
        editLongitude = (EditText) findViewById(R.id.input_longitude);
        Location location = getIntent().getParcelableExtra(KEY_LOCATION);
        if (location != null) {
            editLatitude.setText(String.valueOf(location.getLatitude()));
            editLongitude.setText(String.valueOf(location.getLongitude()));
        }
        Button buttonSave = (Button) findViewById(R.id.btn_save_location);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLocation();
            }
        });
    }

    /**
     * Returns the typed location, or marks the first field that is empty or not a number.
     */
    public void saveLocation() {
        // Both fields are read before the check, so each one that fails to parse gets its own
        // error mark.
        Double latitude = readCoordinate(editLatitude);
        Double longitude = readCoordinate(editLongitude);
        if (latitude != null && longitude != null) {
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            Intent data = new Intent();
            data.putExtra(KEY_LOCATION, location);
            setResult(RESULT_OK, data);
            // When either coordinate is missing, no result is set and the screen stays open for
            // correction.
            finish();
        }
    }

    private Double readCoordinate(EditText field) {
        try {
            // Double.valueOf trims surrounding spaces, so " 59.91 " reads as 59.91, while an empty
            // field or "59,91" throws and leads to the error mark below.
            return Double.valueOf(field.getText().toString());
        } catch (NumberFormatException e) {
            field.setError(getString(R.string.msg_error_invalid_coordinate));
            return null;
        }
    }
}
