/*
 * Wraps a runtime permission request in a short-lived activity. A caller uses startForResult with
 * an array of permissions and its own request code; onCreate asks the system, and
 * onRequestPermissionsResult turns the answers into the activity result and finishes.
 */
package com.app.lgt.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Asks the system for the permissions it is started with and finishes with RESULT_OK when all are
 * granted, RESULT_CANCELED otherwise.
 */
public class PermissionActivity extends AppCompatActivity {
    private static final String EXTRA_PERMISSIONS = "permissions";
    /**
     * Used only between this activity and the system, separate from the caller's requestCode.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    public static void startForResult(Activity activity, String[] permissions, int requestCode) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Presetting cancelled means that leaving before any answer, for example with back,
        // reports failure.
        setResult(RESULT_CANCELED);
        // Asking only on first creation keeps a recreated activity from raising a second prompt.
        if (savedInstanceState == null)
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grant array, which the system reports when a request is interrupted, counts as
        // denied, and any single denial turns the whole result into RESULT_CANCELED.
        boolean granted = grantResults.length != 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        setResult(granted ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
