/*
 * Opens the camera in a ZXing scanner view and returns the first decoded text to its caller. On
 * API 23 and above it checks the camera permission and, when it is missing, asks through
 * PermissionActivity, reading the answer in onActivityResult. onResume first sets a cancelled
 * result with an empty "result" extra, so leaving without a scan reports RESULT_CANCELED, and then
 * starts the back camera when allowed. handleResult replaces that with RESULT_OK and the scanned
 * text, then finishes.
 */
package com.app.lgt.friends;

import static android.Manifest.permission.CAMERA;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.app.lgt.permissions.PermissionActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.zxing.Result;
import com.lib.customtools.CustomTools;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    /**
     * Request code passed to PermissionActivity and matched in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;
    private ZXingScannerView mScannerView;
    /**
     * Static, so every instance shares it; nothing in this class assigns it again.
     */
    private static int camId = Camera.CameraInfo.CAMERA_FACING_BACK;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view

        // On API 23 and above, a granted permission only shows a toast, and otherwise the request
        // screen opens; the camera itself starts in onResume.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission()) {
                Toast mToast = Toast.makeText(getApplicationContext(),getString(R.string.permission_granted_text),Toast.LENGTH_LONG);
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.show();
            } else {
                requestPermission();
            }
        }
    }

    private boolean checkPermission() {
        return ( ContextCompat.checkSelfPermission(getApplicationContext(), CAMERA ) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        // The answer comes back to onActivityResult under REQUEST_CAMERA.
        PermissionActivity.startForResult(this, new String[]{CAMERA}, REQUEST_CAMERA);
    }

    /**
     * Cancel only closes the dialog; just OK runs the given listener.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new MaterialAlertDialogBuilder(QrCodeScannerActivity.this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(com.lgt.updater.R.string.cancel), null)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_CAMERA:
                // After a denial, the rationale dialog appears only when the system says one
                // should be shown, and its OK asks again with the same request code, so the loop
                // repeats until the user grants or stops being asked.
                if (CustomTools.check_permission(this, CAMERA)) {
                    Toast mToast = Toast.makeText(getApplicationContext(), getString(R.string.permission_granted_text), Toast.LENGTH_LONG);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                    mToast.show();
                } else {
                    Toast mToast = Toast.makeText(getApplicationContext(), getString(R.string.permission_denied_text), Toast.LENGTH_LONG);
                    mToast.setGravity(Gravity.CENTER, 0, 0);
                    mToast.show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(CAMERA)) {
                            showMessageOKCancel(getString(R.string.permission_need_text), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        PermissionActivity.startForResult(QrCodeScannerActivity.this, new String[]{CAMERA}, REQUEST_CAMERA);
                                }
                            });
                        }
                    }
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cancelled result is set first on each resume, so any exit before handleResult
        // reports RESULT_CANCELED with an empty string.
        Intent intent = new Intent();
        intent.putExtra("result", "");
        setResult(Activity.RESULT_CANCELED, intent);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission()) {
                // The view is recreated if it is gone, and this activity is registered as handler
                // before the camera starts, so the first decode has a receiver.
                if (mScannerView == null) {
                    mScannerView = new ZXingScannerView(this);
                    setContentView(mScannerView);
                }
                mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
                mScannerView.startCamera(camId);         // Start camera on resume
            }
        } else {
            if (mScannerView == null) {
                mScannerView = new ZXingScannerView(this);
                setContentView(mScannerView);
            }
            mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
            mScannerView.startCamera(camId);         // Start camera on resume
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released while in the background, for other apps; onResume opens it again.
        mScannerView.stopCamera();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The camera is stopped again before the view is dropped.
        mScannerView.stopCamera();
        mScannerView = null;
    }

    @Override
    public void handleResult(Result result) {
        // The decoded text replaces the cancelled result set in onResume, and the activity closes
        // after this first scan.
        final String myResult = result.getText();
        Intent intent = new Intent();
        intent.putExtra("result", myResult);
        setResult(RESULT_OK, intent);
        finish();
    }
}
