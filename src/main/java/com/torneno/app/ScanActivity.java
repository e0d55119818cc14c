/*
 * Runs an in-app QR scanner in which the main thread owns the camera, the views and the finished
 * flag, while one daemon thread decodes frames that the preview callback copies into a single-slot
 * AtomicReference. startScan and stopScan are the only places the camera and decoder thread are
 * created and torn down; surface, lifecycle and permission callbacks call them, and stopScan can
 * run repeatedly because it nulls each field before releasing it. Results come back to the main
 * thread through the Handler, where onQrDecoded either updates the status line or, once, hands the
 * parsed fields to PairActivity and finishes. A full-screen message box covers the preview
 * whenever scanning stops for a reason the user must see.
 */
package com.torneno.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneno.app.scanner.ZxingBridge;
import com.torneno.app.ui.Theme;
import com.torneno.app.ui.Ui;
import com.torneno.app.util.PairLink;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Native QR scanner for pairing.
 *
 * Flow: request CAMERA → android.hardware.Camera preview (NV21 callback buffer) →
 * {@link ZxingBridge#decodeQr} on a worker thread → on first hit, {@link PairLink#parseQuery}
 * must classify it as a pairing link → hand {host/port/name/serverId/code} to
 * {@link PairActivity}. A QR that is not a pairing link only updates the status line; scanning
 * goes on until a real pairing QR shows up or the user cancels.
 *
 * Degraded paths, each with a human-readable message naming what happened:
 *   - no ZXing core available in this build;
 *   - CAMERA permission denied -> retry or open app settings;
 *   - Camera.open() throws, or camera setup fails -> message + back button;
 *   - nothing recognised within the timeout -> message + back button.
 * Every branch leaves a visible message and a way back to the manual-input page.
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Request code for the CAMERA request; onRequestPermissionsResult ignores results carrying any
     * other code.
     */
    private static final int REQ_CAMERA = 1001;
    /**
     * Delay before timeoutTask fires, counted from each successful startScan; stopScan cancels it,
     * so a restart starts a fresh 30 seconds.
     */
    private static final long TIMEOUT_MS = 30_000L;

    private Theme.Palette p;
    /**
     * Handler on the main looper, used to move decode results off the worker thread and to
     * schedule the timeout; onDestroy clears everything posted to it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private SurfaceView surfaceView;
    private SurfaceHolder holder;
    private ViewfinderView viewfinder;
    private TextView statusText;
    private LinearLayout messageBox;

    private Camera camera;
    /**
     * Written on the main thread in startScan and read by the decoder thread for each frame, hence
     * volatile.
     */
    private volatile int previewWidth, previewHeight;
    /**
     * Shared run flag: the decoder loop runs while it is true, and onPreviewFrame drops frames
     * once it is false.
     */
    private volatile boolean decoding;
    /**
     * Holds at most one frame waiting to be decoded; only the camera callback stores into it when
     * it is empty, and the decoder empties it with getAndSet.
     */
    private final AtomicReference<byte[]> pendingFrame = new AtomicReference<>();
    private Thread decoder;
    /**
     * True between surfaceCreated and surfaceDestroyed; the camera can only be given a preview
     * display while it is set.
     */
    private boolean surfaceReady;
    private boolean finished; // one-shot handoff to PairActivity must only fire once
    private boolean permissionDeniedShown;

    /**
     * Fires after TIMEOUT_MS with no pairing hit; showMessage also stops the camera, so scanning
     * stays off until something calls startScan again.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override public void run() {
            if (finished) {
                return;
            }
            showMessage(
                    "还没有识别到二维码",
                    "可以再试一次，或者返回上一页手动输入电脑地址与 6 位配对码。\n"
                            + "提示：把电脑屏幕亮度调高、让二维码完整落在取景框内会更容易识别。");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Theme.apply(this);
        super.onCreate(savedInstanceState);
        p = Theme.palette(this);

        setContentView(buildUi());

        if (!ZxingBridge.available()) {
            showDegraded();
            return;
        }
        // With permission missing, no scan starts here; surfaceCreated's startScan returns early
        // on the permission check, and onRequestPermissionsResult starts scanning once granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQ_CAMERA);
        } else {
            setStatus("把电脑上的二维码对准框内");
        }
    }

    /**
     * Layers four full-size children in a FrameLayout, in drawing order: camera preview,
     * viewfinder overlay, bottom status column, and the initially hidden message box on top.
     */
    private View buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        surfaceView = new SurfaceView(this);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        surfaceView.setContentDescription("相机预览画面");
        root.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        viewfinder = new ViewfinderView();
        viewfinder.setContentDescription("扫码取景框，请把电脑屏幕上的二维码放进来");
        root.addView(viewfinder, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout bottom = Ui.column(this);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(this, bottom, 24, 12, 24, 24);
        statusText = Ui.text(this, "正在准备相机…", Theme.TEXT_16_BODY, Theme.N5, true);
        statusText.setGravity(Gravity.CENTER_HORIZONTAL);
        statusText.setContentDescription("扫码状态提示");
        bottom.addView(statusText);
        bottom.addView(Ui.space(this, 12));
        bottom.addView(Ui.secondaryButton(this, p, "返回手动输入",
                "放弃扫码，回到设备连接页手动输入地址", new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        finish();
                    }
                }), Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 56));
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bl.gravity = Gravity.BOTTOM;
        root.addView(bottom, bl);

        messageBox = Ui.column(this);
        messageBox.setGravity(Gravity.CENTER);
        // Mostly opaque black, so the message box hides the preview behind it.
        messageBox.setBackgroundColor(0xE6000000);
        messageBox.setVisibility(View.GONE);
        Ui.pad(this, messageBox, 24, 24, 24, 24);
        root.addView(messageBox, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return root;
    }

    private void setStatus(String text) {
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void showDegraded() {
        setStatus("当前构建未集成扫码库");
        showMessage("这个安装包没有内置扫码组件",
                "可以用系统相机或微信扫电脑上的二维码来唤起本应用，也可以在上一页手动输入电脑地址和 6 位配对码。");
    }

    /**
     * Stops the camera first, then replaces the box contents with a headline, detail text and a
     * button that finishes the activity.
     */
    private void showMessage(String headline, String detail) {
        if (messageBox == null) {
            return;
        }
        stopScan();
        messageBox.removeAllViews();
        messageBox.setVisibility(View.VISIBLE);

        TextView head = Ui.text(this, headline, 20, Theme.N5, true);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        messageBox.addView(head);
        messageBox.addView(Ui.space(this, 12));

        TextView d = Ui.text(this, detail, 15, 0xFFD8E2F2, false);
        d.setGravity(Gravity.CENTER_HORIZONTAL);
        d.setLineSpacing(0, 1.4f);
        messageBox.addView(d);
        messageBox.addView(Ui.space(this, 24));

        messageBox.addView(Ui.primaryButton(this, p, "返回手动输入",
                "回到设备连接页手动输入地址", new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        finish();
                    }
                }), Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.PRIMARY_BUTTON_DP));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CAMERA) {
            return;
        }
        // An empty grantResults array, as when the request is interrupted, counts as a denial.
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            setStatus("把电脑上的二维码对准框内");
            if (messageBox != null) {
                messageBox.setVisibility(View.GONE);
            }
            // If the surface does not exist yet, surfaceCreated starts the scan later instead.
            if (surfaceReady) {
                startScan();
            }
            return;
        }
        permissionDeniedShown = true;
        showPermissionDenied();
    }

    private void showPermissionDenied() {
        if (messageBox == null) {
            return;
        }
        stopScan();
        messageBox.removeAllViews();
        messageBox.setVisibility(View.VISIBLE);

        // Stays true if the rationale query throws, so the fallback offers another in-app request.
        boolean canReask = true;
        TextView head = Ui.text(this, "未授予相机权限", 20, Theme.N5, true);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        messageBox.addView(head);
        messageBox.addView(Ui.space(this, 12));

        TextView d = Ui.text(this,
                "App 内扫码需要用相机读取电脑上的二维码。\n你也可以改用系统相机 / 微信扫电脑上的二维码，"
                        + "或者在上一页手动输入电脑地址与 6 位配对码。", 15, 0xFFD8E2F2, false);
        d.setGravity(Gravity.CENTER_HORIZONTAL);
        d.setLineSpacing(0, 1.4f);
        messageBox.addView(d);
        messageBox.addView(Ui.space(this, 24));

        try {
            // Returns false when the system will no longer show the dialog, so the button sends
            // the user to app settings instead of asking again.
            canReask = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        } catch (Throwable ignored) {
        }
        if (canReask) {
            messageBox.addView(Ui.primaryButton(this, p, "再次授权",
                    "重新请求相机权限", new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            messageBox.setVisibility(View.GONE);
                            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQ_CAMERA);
                        }
                    }), Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.PRIMARY_BUTTON_DP));
            messageBox.addView(Ui.space(this, 12));
        } else {
            messageBox.addView(Ui.primaryButton(this, p, "去设置里开启",
                    "打开本应用的系统设置页，手动开启相机权限", new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            openAppSettings();
                        }
                    }), Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, Ui.PRIMARY_BUTTON_DP));
            messageBox.addView(Ui.space(this, 12));
        }

        messageBox.addView(Ui.secondaryButton(this, p, "返回手动输入",
                "放弃扫码，回到设备连接页手动输入地址", new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        finish();
                    }
                }), Ui.lpm(this, ViewGroup.LayoutParams.MATCH_PARENT, 56));
    }

    /**
     * Opens this app's system settings page; if no activity can handle the intent, the status line
     * tells the user the path to the camera permission.
     */
    private void openAppSettings() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Throwable ignored) {
            setStatus("请到 系统设置 → 应用 → " + getString(R.string.app_name) + " → 权限 里开启相机");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        surfaceReady = true;
        startScan();
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int w, int ht) {
        // Restarting reapplies the display orientation, which depends on the current screen
        // rotation, and resets the timeout.
        if (surfaceReady) {
            stopScan();
            startScan();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        surfaceReady = false;
        stopScan();
    }

    @Override
    protected void onPause() {
        stopScan();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts scanning that onPause stopped; when the surface is not ready yet,
        // surfaceCreated starts it instead.
        if (surfaceReady && !finished && ZxingBridge.available()
                && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    @Override
    protected void onDestroy() {
        stopScan();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---- camera ----

    private void startScan() {
        // Returns while a camera is already held, so overlapping callers cannot open it twice, and
        // never restarts after a successful handoff.
        if (camera != null || finished) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Camera.open() takes the first back-facing camera; any failure, including a device
            // without one, ends in the message box.
            camera = Camera.open();
        } catch (Throwable t) {
            camera = null;
            showMessage("打不开相机",
                    "可能是相机正被其它应用占用，或者本机没有可用相机。\n可以返回上一页手动输入地址。");
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
                previewWidth = size.width;
                previewHeight = size.height;
            } else {
                // No supported-size list: the decoder uses whatever preview size the camera
                // already reports.
                Camera.Size fallback = params.getPreviewSize();
                previewWidth = fallback.width;
                previewHeight = fallback.height;
            }
            camera.setParameters(params);
            // The preview turns by the back camera's mounting angle less the screen's rotation.
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
            }
            // Example: a back camera mounted at 90 degrees gives 90 on a portrait screen (rotation
            // 0) and (90 - 270 + 360) % 360 = 180 at rotation 270; the +360 keeps the result
            // non-negative.
            camera.setDisplayOrientation((info.orientation - displayRotationDegrees() + 360) % 360);
            camera.setPreviewDisplay(holder);

            // NV21 uses 12 bits per pixel, so a 1280x720 preview needs 1280 * 720 * 12 / 8 =
            // 1,382,400 bytes per buffer.
            int bufferSize = previewWidth * previewHeight
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            // Two buffers let the camera fill one while onPreviewFrame copies the other; with
            // callback buffers, frames arrive only while a returned buffer is available.
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();

            startDecoder();
            if (messageBox != null) {
                messageBox.setVisibility(View.GONE);
            }
            setStatus("把电脑上的二维码对准框内");
            // Posted only after setup succeeds; any earlier failure goes through stopScan, which
            // removes it.
            main.postDelayed(timeoutTask, TIMEOUT_MS);
        } catch (Throwable t) {
            stopScan();
            showMessage("相机初始化失败",
                    "这台设备的相机不支持所需的预览格式（" + t.getClass().getSimpleName()
                            + "）。\n可以返回上一页手动输入地址。");
        }
    }

    /**
     * Returns null for a null or empty list; otherwise the closest size by area, keeping the first
     * on ties because the comparison is strict.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // Pick the size whose pixel count is closest to 1280x720.
        final int target = 1280 * 720;
        Camera.Size best = null;
        long bestScore = Long.MAX_VALUE;
        for (Camera.Size s : sizes) {
            // Example with target 921,600: 1920x1080 scores 1,152,000, 1280x960 scores 307,200 and
            // 640x480 scores 614,400, so 1280x960 wins; the long cast keeps the product from
            // overflowing.
            long score = Math.abs((long) s.width * s.height - target);
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best;
    }

    /**
     * Converts the Surface rotation constant to degrees, falling back to 0 when the display cannot
     * be read.
     */
    private int displayRotationDegrees() {
        int rotation;
        try {
            rotation = getWindowManager().getDefaultDisplay().getRotation();
        } catch (Throwable t) {
            return 0;
        }
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Camera delivers preview callbacks on the looper of the thread that opened it, here the main
     * thread; this method only copies and recycles buffers so that thread is not held up by
     * decoding.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || !decoding) {
            return;
        }
        // Queue a copy only once the decoder has taken the previous frame; otherwise this one is dropped.
        if (pendingFrame.get() == null) {
            try {
                pendingFrame.set(Arrays.copyOf(data, data.length));
            } catch (OutOfMemoryError oom) {
                // On OutOfMemoryError the frame is skipped, but the buffer is still handed back
                // below, so the preview keeps running.
                pendingFrame.set(null);
            }
        }
        // Hand the original buffer straight back so the camera can keep streaming into it.
        if (camera != null) {
            try {
                camera.addCallbackBuffer(data);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Starts the single worker thread; it returns at once if one already exists, and stopScan
     * nulls the field so a later call can start a new one.
     */
    private void startDecoder() {
        if (decoder != null) {
            return;
        }
        decoding = true;
        decoder = new Thread(new Runnable() {
            @Override public void run() {
                while (decoding) {
                    byte[] frame = pendingFrame.getAndSet(null);
                    if (frame == null) {
                        try {
                            // Polls every 8 ms while no frame is waiting; an interrupt from
                            // stopScan ends the thread during the sleep.
                            Thread.sleep(8);
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                    // Decodes with the preview dimensions read at this moment, which match the
                    // frame because a restart reallocates buffers and clears the pending slot.
                    final String text = ZxingBridge.decodeQr(frame, previewWidth, previewHeight);
                    if (text != null) {
                        // The result is posted to the main thread because onQrDecoded touches
                        // views and the finished flag. Decoding goes on, so a pairing QR shown
                        // after some other QR is still read; stopScan ends the thread.
                        main.post(new Runnable() {
                            @Override public void run() {
                                onQrDecoded(text);
                            }
                        });
                    }
                }
            }
        }, "ytp-qr-decode");
        // Daemon thread, so it does not keep the process alive.
        decoder.setDaemon(true);
        decoder.start();
    }

    /**
     * Each teardown step is ordered: the timeout is cancelled, decoding is turned off so frames
     * are dropped and the loop exits, and the pending frame is cleared before the thread and
     * camera are released.
     */
    private void stopScan() {
        main.removeCallbacks(timeoutTask);
        decoding = false;
        pendingFrame.set(null);
        Thread t = decoder;
        // Fields are nulled before the objects are released, so a second call finds nothing and
        // returns quietly.
        decoder = null;
        if (t != null) {
            t.interrupt();
        }
        Camera cam = camera;
        camera = null;
        if (cam != null) {
            try {
                // The callback is removed before stopPreview and release, and each call sits in
                // its own try so one failure cannot skip the release.
                cam.setPreviewCallbackWithBuffer(null);
            } catch (Throwable ignored) {
            }
            try {
                cam.stopPreview();
            } catch (Throwable ignored) {
            }
            try {
                cam.release();
            } catch (Throwable ignored) {
            }
        }
    }

    private void onQrDecoded(String raw) {
        if (finished) {
            return;
        }
        // A result that is not a pairing link leaves finished false, and scanning continues.
        PairLink pl = PairLink.parseQuery(raw);
        if (!pl.ok) {
            // Not a pairing QR: report it on the status line; the manual-input button stays on screen.
            setStatus("这不是配对二维码：" + pl.error);
            return;
        }
        // Set before stopScan and startActivity so any decode results still queued on the Handler
        // are ignored by the check at the top.
        finished = true;
        stopScan();
        Intent intent = new Intent(this, PairActivity.class);
        intent.putExtra(PairActivity.EXTRA_HOST, pl.host);
        intent.putExtra(PairActivity.EXTRA_PORT, pl.port);
        intent.putExtra(PairActivity.EXTRA_NAME, pl.name);
        intent.putExtra(PairActivity.EXTRA_SERVER_ID, pl.serverId);
        intent.putExtra(PairActivity.EXTRA_CODE, pl.code);
        startActivity(intent);
        // Finishing removes the scanner, so the camera is not reopened when the user leaves
        // PairActivity.
        finish();
    }

    /** Translucent viewfinder: dims everything outside a square window and draws corner brackets. */
    private final class ViewfinderView extends View {
        /**
         * scrim darkens the area outside the window, frame outlines the window, and corner draws
         * the thicker brackets.
         */
        private final Paint scrim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint corner = new Paint(Paint.ANTI_ALIAS_FLAG);

        ViewfinderView() {
            super(ScanActivity.this);
            scrim.setColor(0x99000000);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(Ui.dpf(ScanActivity.this, 2));
            frame.setColor(Theme.N5);
            corner.setStyle(Paint.Style.STROKE);
            corner.setStrokeWidth(Ui.dpf(ScanActivity.this, 4));
            corner.setColor(Theme.BRAND_HIGHLIGHT);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            // Square window two-thirds of the shorter side, centred and raised by 5% of the
            // height; on a 1080x1920 view, side = 712.8, left = 183.6 and top = 603.6 - 96 =
            // 507.6.
            float side = Math.min(w, h) * 0.66f;
            float left = (w - side) / 2f;
            float top = (h - side) / 2f - h * 0.05f;
            RectF r = new RectF(left, top, left + side, top + side);

            // Four non-overlapping strips (above, below, left, right) cover everything outside the
            // window, so no area is dimmed twice.
            canvas.drawRect(0, 0, w, r.top, scrim);
            canvas.drawRect(0, r.bottom, w, h, scrim);
            canvas.drawRect(0, r.top, r.left, r.bottom, scrim);
            canvas.drawRect(r.right, r.top, w, r.bottom, scrim);

            canvas.drawRect(r, frame);

            // Each bracket arm is 16% of the side, about 114 px in the 1080x1920 example.
            float c = side * 0.16f;
            canvas.drawLine(r.left, r.top, r.left + c, r.top, corner);
            canvas.drawLine(r.left, r.top, r.left, r.top + c, corner);
            canvas.drawLine(r.right, r.top, r.right - c, r.top, corner);
            canvas.drawLine(r.right, r.top, r.right, r.top + c, corner);
            canvas.drawLine(r.left, r.bottom, r.left + c, r.bottom, corner);
            canvas.drawLine(r.left, r.bottom, r.left, r.bottom - c, corner);
            canvas.drawLine(r.right, r.bottom, r.right - c, r.bottom, corner);
            canvas.drawLine(r.right, r.bottom, r.right, r.bottom - c, corner);
        }
    }
}
