/*
 * Starts the Parse client with the app id and server address from string resources, then stores
 * this installation's id in the static deviceId. A background query looks up this device's
 * SettingsApp row: if one exists, its isCalibrate flag goes into the static calibrated, and if
 * none exists, a row with isCalibrate false is saved. Both statics are shared with the rest of the
 * app, and calibrated reads false until the query's callback has run.
 */
package com.caltevio.repairscan;

import android.app.Application;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class App extends Application {
    /**
     * Written only from the query callback, on the first matching row; false by default, after a
     * failed query and for a new device.
     */
    public static boolean calibrated;
    public static String deviceId;

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());
        // Must be set before the query is built, because both the query filter and the new row
        // read it.
        deviceId = ParseInstallation.getCurrentInstallation().getInstallationId();
        // this device's row tells whether it was calibrated; a new device gets one for the fix to find
        ParseQuery<ParseObject> query = ParseQuery.getQuery("SettingsApp");
        query.whereEqualTo("deviceID", deviceId);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> parseObjects, ParseException e) {
                // On a query error nothing is changed or created; the error is only logged.
                if (e == null) {
                    if (parseObjects.size() != 0) {
                        // If several rows match this device, only the first returned is read.
                        calibrated = parseObjects.get(0).getBoolean("isCalibrate");
                    } else {
                        ParseObject settings = new ParseObject("SettingsApp");
                        settings.put("deviceID", deviceId);
                        settings.put("isCalibrate", false);
                        settings.saveInBackground();
                    }
                } else {
                    Log.d("score", "Error: " + e.getMessage());
                }
            }
        });
    }
}
