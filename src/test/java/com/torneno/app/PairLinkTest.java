package com.torneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torneno.app.util.PairLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Pairing links: the deep link on the welcome page, the QR scan page, and the link's rules. */
@RunWith(RobolectricTestRunner.class)
public class PairLinkTest {

    /**
     * The name is UTF-8 percent-encoded with + for a space; assertPairPage expects it decoded to
     * text with a real space.
     */
    private static final String LINK =
            "ytp://pair?host=192.168.1.5&port=9001&name=%E4%B9%A6%E6%88%BF+PC&serverId=s-1&code=123456";

    private static void assertPairPage(Intent i) {
        assertEquals(PairActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("192.168.1.5", i.getStringExtra("host"));
        // The default 0 makes a missing port extra fail the check.
        assertEquals(9001, i.getIntExtra("port", 0));
        assertEquals("书房 PC", i.getStringExtra("name"));
        assertEquals("s-1", i.getStringExtra("serverId"));
        assertEquals("123456", i.getStringExtra("code"));
    }

    @Test
    public void viewIntentWithLinkOpensPairPageAndBrokenLinkStays() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest routes the link to the welcome page.
        assertEquals(WelcomeActivity.class.getName(), Harness.app().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class, view).setup().get();
        assertPairPage(shadowOf(a).getNextStartedActivity());

        // A link without host is refused: the welcome page starts nothing and keeps showing its
        // own heading.
        Intent broken = new Intent(Intent.ACTION_VIEW, Uri.parse("ytp://pair?port=9001&code=123456"));
        WelcomeActivity b = Robolectric.buildActivity(WelcomeActivity.class, broken).setup().get();
        assertNull(shadowOf(b).getNextStartedActivity());
        Views.withText(b, "用手机遥控电脑");
    }

    /** A camera preview frame (NV21) holding a QR code of {@code text}. */
    private static byte[] frameWithQr(Camera camera, String text) throws Exception {
        // The frame takes the shadow camera's preview size. The code fills the shorter edge less
        // 20, which leaves 10 white pixels on each side; at 320×240 that is side 220, left 50, top
        // 10.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height, side = Math.min(w, h) - 20;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full luma plane of w*h bytes followed by half-resolution chroma, w*h*3/2 in
        // all. Chroma 0x80 means no colour and luma 0xFF means white.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 0x80);
        Arrays.fill(nv21, 0, w * h, (byte) 0xFF);
        int left = (w - side) / 2, top = (h - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Each dark module becomes luma 0 at row*w+column inside the luma plane.
                if (qr.get(x, y)) nv21[(top + y) * w + left + x] = 0;
            }
        }
        return nv21;
    }

    /**
     * The camera is a private field that is set once surfaceCreated opens it, so it is read by
     * reflection.
     */
    private static Camera cameraOf(ScanActivity a) throws Exception {
        Field f = ScanActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        return (Camera) f.get(a);
    }

    @Test
    public void scanningAPairingQrOpensPairPageAfterOtherTextOnlyUpdatesStatus() throws Exception {
        // The permission is granted up front so the page opens the camera instead of asking.
        shadowOf(Harness.app()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;  // the usual mounting of a phone's back camera
        ShadowCamera.addCameraInfo(0, back);
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        Views.withText(a, "把电脑上的二维码对准框内");
        // The test calls surfaceCreated itself, with a null holder, to open the camera and start
        // the preview.
        a.surfaceCreated(null);
        Camera camera = cameraOf(a);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());  // upright in portrait

        // A QR code that is not a pairing link only changes the status. peekNextStartedActivity
        // leaves the queue untouched, so the later check still sees the right intent.
        shadowOf(camera).invokePreviewCallback(frameWithQr(camera, "https://example.com/x"));
        Harness.until("status", () -> Views.describe(a.getWindow().getDecorView()).contains("这不是配对二维码"));
        assertNull(shadowOf(a).peekNextStartedActivity());

        shadowOf(camera).invokePreviewCallback(frameWithQr(camera, LINK));
        Harness.until("pair page", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertPairPage(shadowOf(a).getNextStartedActivity());
        // The scan page finishes once it has handed the link to the pairing page.
        assertTrue(a.isFinishing());
    }

    @Test
    public void deniedCameraPermissionShowsItsMessage() {
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The denial is passed straight to the callback, as the system would deliver it after the
        // prompt.
        a.onRequestPermissionsResult(1001, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        Views.withText(a, "未授予相机权限");
        Views.withText(a, "返回手动输入");
    }

    @Test
    public void parseQueryRules() {
        // One input shows several rules at once: surrounding spaces are trimmed, the scheme is
        // matched case-insensitively, a slash after pair is allowed, %3A decodes to a colon, the
        // port defaults to 8787 and the name to empty.
        PairLink ok = PairLink.parseQuery("  YTP://pair/?host=h%3A1&code=000001  ");
        assertTrue(ok.ok);
        assertEquals("h:1", ok.host);
        assertEquals(8787, ok.port);
        assertEquals("", ok.name);
        assertNull(ok.error);

        // The refused cases are null, empty, a wrong scheme or path, no query, no host, ports 0
        // and 65536 outside 1..65535, a non-numeric port and a bad percent escape. Each one gives
        // ok false and a non-empty error.
        for (String bad : new String[]{null, "", "http://pair?host=a", "ytp://pairing?host=a", "ytp://pair",
                "ytp://pair?name=x", "ytp://pair?host=a&port=0", "ytp://pair?host=a&port=65536",
                "ytp://pair?host=a&port=80x", "ytp://pair?host=%ZZ"}) {
            PairLink p = PairLink.parseQuery(bad);
            assertFalse(bad, p.ok);
            assertTrue(bad, p.error.length() > 0);
        }
        // 65535 is the highest port that is accepted.
        assertEquals(65535, PairLink.parseQuery("ytp://pair?host=a&port=65535").port);
    }
}
