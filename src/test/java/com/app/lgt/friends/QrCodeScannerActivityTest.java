/*
 * Robolectric tests of QrCodeScannerActivity. One test decodes a real QR code: it builds an NV21
 * camera frame holding the invite and feeds it to the shadow camera's preview callback, then
 * returns the scanner's result to FriendsActivity to add the friend. The other test walks the
 * camera permission through PermissionActivity: denial, the rationale dialog, asking again, and
 * the grant. The camera is reached through the scanner library's private mCameraWrapper field by
 * reflection. The frame is built only after the preview is laid out, because the viewfinder
 * rectangle depends on the preview size.
 */
package com.app.lgt.friends;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.app.lgt.permissions.PermissionActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Predicate;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeScannerActivityTest extends ServerTest {

    /**
     * An NV21 frame of the camera's preview size with the QR code of the text where the scanner's
     * viewfinder sees it once the frame is turned upright for the portrait screen.
     */
    private static byte[] frame(String text, Camera camera, ZXingScannerView scanner) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Width and height are passed swapped because the portrait screen shows the landscape
        // preview turned by 90 degrees.
        Rect finder = scanner.getFramingRectInPreview(size.height, size.width);
        // A square code with the smaller side fits inside the viewfinder.
        int side = Math.min(finder.width(), finder.height());
        Bitmap qr = Commons.generateQrCode(text, side);
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes;
        // for 640×480 that is 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // All luma is white, and chroma 128 is neutral, so the frame carries no colour.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        // upright (x, y) is (height - 1 - y, x) of the frame
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                if (qr.getPixel(x, y) == Color.BLACK)
                    frame[(size.height - 1 - finder.left - x) * size.width + finder.top + y] = 0;
        return frame;
    }

    private static Camera camera(View preview) {
        try {
            // Reflection is needed because the field is private; a missing field fails the test
            // through an AssertionError.
            Field wrapper = CameraPreview.class.getDeclaredField("mCameraWrapper");
            wrapper.setAccessible(true);
            CameraWrapper camera = (CameraWrapper) wrapper.get(preview);
            // The wrapper stays null until the scanner's thread has opened the camera.
            return camera == null ? null : camera.mCamera;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The camera opens on the scanner's own thread; then its preview and viewfinder are laid out. */
    private static CameraPreview preview(Activity scanner) throws Exception {
        // A width above 0 means the preview has been laid out, so its viewfinder rectangle can be
        // read.
        Predicate<View> open = v -> v instanceof CameraPreview && v.getWidth() > 0 && camera(v) != null;
        waitFor(() -> find(scanner.getWindow().getDecorView(), open) != null);
        return (CameraPreview) find(scanner.getWindow().getDecorView(), open);
    }

    @Test
    public void scannedInviteOfAnotherUserMakesAFriend() throws Exception {
        signIn("dave", "secret6");
        String code = new JSONArray(Commons.getQrLink(app, "en")).getJSONObject(0).getString("code");
        signIn("alice", "secret1");
        shadowOf(app).grantPermissions(CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        // A back camera mounted at 90 degrees, which the scanner takes into account when turning
        // frames upright.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        RecyclerView list = friends.findViewById(R.id.friend_recycle);
        waitFor(() -> list.getChildCount() == 2);
        friends.findViewById(R.id.scan_button).performClick();
        Intent scan = shadowOf(friends).getNextStartedActivityForResult().intent;

        ActivityController<QrCodeScannerActivity> controller = Robolectric.buildActivity(QrCodeScannerActivity.class, scan).setup();
        QrCodeScannerActivity scanner = controller.get();
        // Pausing must release this camera; resuming opens a new one, so preview and camera are
        // looked up again afterwards.
        Camera first = camera(preview(scanner));
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        CameraPreview preview = preview(scanner);
        // the device's part: its preview surface is ready (Robolectric's has no Surface)
        preview.showCameraPreview();
        Camera camera = camera(preview);
        ZXingScannerView view = (ZXingScannerView) find(scanner.getWindow().getDecorView(), v -> v instanceof ZXingScannerView);
        byte[] f = frame("invite_md_dave_" + code, camera, view);
        // A successful decode of this frame makes the scanner finish with RESULT_OK.
        shadowOf(camera).invokePreviewCallback(f);
        waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The scanner's result intent goes back to the friends screen, which asks for
        // confirmation; positive makes dave and alice friends on both sides.
        shadowOf(friends).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("Add dave to your friends by the QR code?", message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("bob", "carol", "dave"), names(list));
        assertEquals("[{\"result\":1000,\"data\":[\"alice\"]}]", friendsOf("dave", "secret6", 0));
    }

    @Test
    public void cameraPermissionIsAskedThroughPermissionActivity() throws Exception {
        QrCodeScannerActivity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class).setup().get();
        // Without the camera permission, the scanner starts PermissionActivity for a result.
        ShadowActivity.IntentForResult ask = shadowOf(scanner).getNextStartedActivityForResult();
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask.intent).setup().get();
        assertEquals(CAMERA, shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
        // Calling onRequestPermissionsResult directly delivers a denial as the system would, and
        // the activity reports RESULT_CANCELED.
        permission.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Activity.RESULT_CANCELED, shadowOf(permission).getResultCode());

        // With the rationale flag set, the cancelled result produces a toast and an explanation
        // dialog whose positive button asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        shadowOf(scanner).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals("The camera is needed to scan a friend's QR code", message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the posted request run, so the next started activity can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ask = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), ask.intent.getComponent().getClassName());

        // This time the permission is granted and the result is OK, after which the scanner
        // reports the grant with a toast.
        shadowOf(app).grantPermissions(CAMERA);
        permission = Robolectric.buildActivity(PermissionActivity.class, ask.intent).setup().get();
        permission.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity.RESULT_OK, shadowOf(permission).getResultCode());
        assertTrue(permission.isFinishing());
        shadowOf(scanner).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals("Camera permission granted", ShadowToast.getTextOfLatestToast());
    }
}
