/*
 * Defines the decoder for incoming cast frames, with one implementation, JpegDecoder, which turns
 * a JPEG byte array into a Bitmap in software through BitmapFactory. decode reports failure as
 * null instead of throwing, and release frees nothing because no native resources are held.
 */
package com.torneno.app.cast;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 投屏帧解码接口。
 */
public interface CastDecoder {
    /** 解码单帧；失败返回 null。 */
    Bitmap decode(byte[] jpeg);

    void release();

    /** 基于 BitmapFactory 的 JPEG 软件解码。 */
    final class JpegDecoder implements CastDecoder {
        @Override
        public Bitmap decode(byte[] jpeg) {
            // Null or empty input returns null before BitmapFactory is called; undecodable data
            // also comes back null from decodeByteArray, and out-of-memory and illegal-argument
            // errors are caught and turned into null.
            if (jpeg == null || jpeg.length == 0) return null;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // A sample size of 1 decodes at full resolution, with no downscaling.
                opts.inSampleSize = 1;
                return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
            } catch (OutOfMemoryError e) {
                return null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        public void release() {
            // 无原生资源。
        }
    }
}
