/*
 * Decodes QR codes from camera luminance bytes by calling ZXing only through reflection, so
 * scanning simply yields no result when the library is absent. available probes for the reader
 * class once and caches the answer. ensureInit then resolves constructors, methods and enum hints
 * into static fields and creates one shared reader limited to QR codes. decodeQr builds a fresh
 * source, binarizer and bitmap for each frame, decodes with the shared reader and resets it
 * afterwards; every failure path returns null instead of throwing.
 */
package com.torneno.app.scanner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 反射调用 ZXing 的二维码解码，全程以字符串类名访问：
 * - 构建期类路径上即使没有 zxing 包也能编译通过；
 * - 缺少 zxing 时 {@link #available()} 返回 false，
 *   {@link #decodeQr} 返回 null。
 */
public final class ZxingBridge {

    private static final String CLS_BITMAP = "com.google.zxing.BinaryBitmap";
    private static final String CLS_SOURCE = "com.google.zxing.PlanarYUVLuminanceSource";
    private static final String CLS_HYBRID = "com.google.zxing.common.HybridBinarizer";
    private static final String CLS_READER = "com.google.zxing.MultiFormatReader";
    private static final String CLS_HINT = "com.google.zxing.DecodeHintType";
    private static final String CLS_FORMAT = "com.google.zxing.BarcodeFormat";
    private static final String CLS_RESULT = "com.google.zxing.Result";

    /**
     * Tri-state cache: null until the first probe, then TRUE or FALSE for the life of the class.
     */
    private static volatile Boolean available; // null = 尚未探测
    private static Constructor<?> ctorSource;
    private static Constructor<?> ctorHybrid;
    private static Constructor<?> ctorBitmap;
    private static Method mSetHints;
    private static Method mDecodeWithState;
    private static Method mReset;
    private static Method mGetText;
    private static Object fmtQrCode;
    private static Object hintPossibleFormats;
    private static Object hintTryHarder;
    private static Object reader;
    private static boolean initFailed;

    private ZxingBridge() { }

    /** zxing 类是否在类路径上。 */
    public static boolean available() {
        // Reading the volatile once means the check and the return see the same value. Concurrent
        // first callers may both probe, which only repeats the same lookup and stores the same
        // answer.
        Boolean a = available;
        if (a == null) {
            try {
                // Passing initialize=false loads the class without running its static
                // initialisers.
                Class.forName(CLS_READER, false, ZxingBridge.class.getClassLoader());
                a = Boolean.TRUE;
            } catch (Throwable t) {
                a = Boolean.FALSE;
            }
            available = a;
        }
        return a;
    }

    /** 单例读取器仅初始化一次；失败后不再重试。 */
    private static synchronized boolean ensureInit() {
        // A non-null reader marks success; the catch block resets it, so a partial initialisation
        // is never mistaken for success.
        if (reader != null) return true;
        if (initFailed) return false;
        try {
            Class<?> source = Class.forName(CLS_SOURCE);
            Class<?> hybrid = Class.forName(CLS_HYBRID);
            Class<?> bitmap = Class.forName(CLS_BITMAP);
            Class<?> readerCls = Class.forName(CLS_READER);
            Class<?> hint = Class.forName(CLS_HINT);
            Class<?> format = Class.forName(CLS_FORMAT);
            Class<?> result = Class.forName(CLS_RESULT);
            // Matches the eight-argument constructor: data, data width and height, crop left, top,
            // width and height, and a reverse-horizontal flag.
            ctorSource = source.getConstructor(
                    byte[].class, int.class, int.class,
                    int.class, int.class, int.class, int.class,
                    boolean.class);
            ctorHybrid = hybrid.getConstructor(
                    Class.forName("com.google.zxing.LuminanceSource"));
            ctorBitmap = bitmap.getConstructor(
                    Class.forName("com.google.zxing.Binarizer"));
            // One reader is shared by all decode calls, and its hints are set only once, here.
            reader = readerCls.newInstance();
            mSetHints = readerCls.getMethod("setHints", Map.class);
            mDecodeWithState = readerCls.getMethod("decodeWithState", bitmap);
            mReset = readerCls.getMethod("reset");
            mGetText = result.getMethod("getText");
            @SuppressWarnings({"unchecked", "rawtypes"})
            Class<? extends Enum> hintCls = (Class<? extends Enum>) hint;
            @SuppressWarnings({"unchecked", "rawtypes"})
            Class<? extends Enum> formatCls = (Class<? extends Enum>) format;
            hintPossibleFormats = Enum.valueOf(hintCls, "POSSIBLE_FORMATS");
            hintTryHarder = Enum.valueOf(hintCls, "TRY_HARDER");
            fmtQrCode = Enum.valueOf(formatCls, "QR_CODE");
            Map<Object, Object> hints = new HashMap<>();
            Collection<Object> formats = new ArrayList<>(1);
            formats.add(fmtQrCode);
            hints.put(hintPossibleFormats, formats);
            // QR_CODE is the only allowed format and TRY_HARDER is off, so the reader does no
            // extra search work on each frame.
            hints.put(hintTryHarder, Boolean.FALSE);
            mSetHints.invoke(reader, hints);
            return true;
        } catch (Throwable t) {
            // Any failure, including a missing enum constant, permanently disables decoding; later
            // calls return false without retrying.
            initFailed = true;
            reader = null;
            return false;
        }
    }

    /**
     * 对 YUV 图像的亮度数据进行 QR 解码。
     *
     * @param nv21 YUV 数据；其有效部分为 {@code width*height} 个亮度字节
     * @return 文本内容或 null
     */
    public static String decodeQr(byte[] nv21, int width, int height) {
        if (nv21 == null || width <= 0 || height <= 0) return null;
        // Only the Y plane is read, so at least width*height bytes are needed; for example,
        // 640x480 needs 307,200.
        if (nv21.length < width * height) return null;
        // available runs first, so ensureInit never attempts reflective loads when the reader
        // class is missing.
        if (!available() || !ensureInit()) return null;
        try {
            Object source = ctorSource.newInstance(
                    nv21, width, height,
                    0, 0, width, height, false);
            Object binarizer = ctorHybrid.newInstance(source);
            Object bitmap = ctorBitmap.newInstance(binarizer);
            try {
                // decodeWithState uses the hints already set on the reader. A frame with no code
                // makes ZXing throw, which arrives wrapped in InvocationTargetException and
                // becomes null here.
                Object result = mDecodeWithState.invoke(reader, bitmap);
                if (result == null) return null;
                Object text = mGetText.invoke(result);
                return text == null ? null : text.toString();
            } catch (Throwable t) {
                return null;
            } finally {
                // The reset runs after every attempt, successful or not, so state from one frame
                // does not carry into the next.
                try { mReset.invoke(reader); } catch (Throwable ignored) { }
            }
        } catch (Throwable t) {
            return null;
        }
    }
}
