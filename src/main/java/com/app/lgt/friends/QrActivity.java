/*
 * Shows the link from the "link" extra as a 512-pixel QR image, with a button that finishes the
 * activity.
 */
package com.app.lgt.friends;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.zxing.WriterException;

public class QrActivity extends AppCompatActivity {
    private ImageView qrImage;
    private Button closeButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Commons.ContextUtils.setLocale(newBase));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Commons.initLocale(this);
        setContentView(R.layout.qr_activity_layout);
        qrImage = findViewById(R.id.qr_image);
        closeButton = findViewById(com.lgt.updater.R.id.close_button);
        // getExtras is used without a null check, so the activity must be started with extras.
        String qrLink = getIntent().getExtras().getString("link");
        Bitmap qrCodeImage = null;
        // If encoding throws, only the stack trace is printed and the image view keeps its layout
        // content.
        try {
            qrCodeImage = Commons.generateQrCode(qrLink, 512);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        if (qrCodeImage != null)
            qrImage.setImageBitmap(qrCodeImage);

        closeButton.setOnClickListener(v -> finish());
    }
}
