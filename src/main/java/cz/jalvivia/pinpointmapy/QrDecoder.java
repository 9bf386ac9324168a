/*
 * Decodes QR codes with ZXing from two inputs: CameraX frames and images opened by Uri. The camera
 * path copies the frame's first plane into a packed, upright byte array, applying the frame's
 * rotation, and makes one decode attempt. The Uri path loads a software bitmap capped near
 * MAX_IMAGE_SIDE on its long edge and reads its ARGB pixels. It then tries the whole image normal
 * and inverted with TRY_HARDER, then overlapping 2x2 and 3x3 crops. Both paths return null when no
 * code is found.
 */
package cz.jalvivia.pinpointmapy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;

import androidx.camera.core.ImageProxy;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

/**
 * Shared ZXing-based QR decoding for CameraX frames and for images loaded from a Uri.
 */
final class QrDecoder {

    /** Longest side, in pixels, that images loaded from a Uri are scaled down to. */
    private static final int MAX_IMAGE_SIDE = 2560;

    /**
     * Filled once in the static block and used only by the Uri path; the camera path decodes
     * without hints.
     */
    private static final Map<DecodeHintType, Object> IMAGE_HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        IMAGE_HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    private QrDecoder() {
    }

    /** Decodes a single-plane (Y) CameraX frame, honoring its rotation. */
    static String decode(ImageProxy image) {
        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
        ByteBuffer buf = plane.getBuffer();
        int sw = image.getWidth();
        int sh = image.getHeight();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int rotation = image.getImageInfo().getRotationDegrees();
        // A 90 or 270 degree rotation swaps the axes, so a 640x480 frame becomes a 480x640 output.
        int outW = (rotation == 90 || rotation == 270) ? sh : sw;
        int outH = (rotation == 90 || rotation == 270) ? sw : sh;
        // Packed with no row padding; the pixel count is the same for every rotation.
        byte[] out = new byte[sw * sh];
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                // The plane buffer may pad rows or interleave bytes, so the read position uses
                // both strides rather than x + y * width.
                int idx = y * rowStride + x * pixelStride;
                byte px = buf.get(idx);
                int dx, dy;
                switch (rotation) {
                    case 90:
                        // Rotates clockwise: in a 640x480 frame, source (0,0) lands at dx=479,
                        // dy=0, the top-right of the 480x640 output.
                        dx = sh - 1 - y;
                        dy = x;
                        break;
                    case 180:
                        dx = sw - 1 - x;
                        dy = sh - 1 - y;
                        break;
                    case 270:
                        dx = y;
                        dy = sw - 1 - x;
                        break;
                    case 0:
                    // Any other rotation value is copied unrotated.
                    default:
                        dx = x;
                        dy = y;
                }
                out[dy * outW + dx] = px;
            }
        }
        // Only luminance bytes are passed, covering the whole output with no horizontal mirroring.
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(out, outW, outH, 0, 0, outW, outH, false);
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            return new QRCodeReader().decode(bitmap).getText();
        } catch (ReaderException e) {
            // A ReaderException, whether not found, checksum or format, means no readable code in
            // this frame.
            return null;
        }
    }

    /**
     * Decodes an image from a Uri at bounded resolution, falling back to
     * overlapping grid crops when the full image yields no result.
     */
    static String decode(Context context, Uri uri) throws IOException {
        // The bitmap may be null when BitmapFactory cannot decode the stream, while IOException
        // propagates to the caller.
        Bitmap bitmap = loadBitmapForDecode(context, uri);
        if (bitmap == null) {
            return null;
        }
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            return decodePixels(argb, w, h);
        } finally {
            // The bitmap is released even if decoding throws, because its pixels have already been
            // copied into argb.
            bitmap.recycle();
        }
    }

    private static String decodePixels(int[] argb, int w, int h) {
        RGBLuminanceSource full = new RGBLuminanceSource(w, h, argb);
        String text = decodeSource(full);
        if (text != null) return text;

        // Smaller cells help with codes that occupy little of a large image. For w=1200 and grid
        // 2, the overlap is 100, so the cells span x 0..700 and 500..1200. A code lying on a cell
        // boundary is therefore still whole in one cell.
        int[] gridSizes = {2, 3};
        for (int grid : gridSizes) {
            int overlapX = Math.max(1, w / 12);
            int overlapY = Math.max(1, h / 12);
            for (int gy = 0; gy < grid; gy++) {
                for (int gx = 0; gx < grid; gx++) {
                    int left = Math.max(0, gx * w / grid - overlapX);
                    int top = Math.max(0, gy * h / grid - overlapY);
                    int right = Math.min(w, (gx + 1) * w / grid + overlapX);
                    int bottom = Math.min(h, (gy + 1) * h / grid + overlapY);
                    // Crops of the full source rather than fresh pixel copies.
                    LuminanceSource cell = full.crop(left, top, right - left, bottom - top);
                    text = decodeSource(cell);
                    if (text != null) return text;
                }
            }
        }
        return null;
    }

    private static String decodeSource(LuminanceSource source) {
        String text = decodeOnce(source);
        if (text != null) return text;
        // Inversion handles light-on-dark codes that the first pass cannot read.
        return decodeOnce(source.invert());
    }

    private static String decodeOnce(LuminanceSource source) {
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            return new QRCodeReader().decode(bitmap, IMAGE_HINTS).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private static Bitmap loadBitmapForDecode(Context context, Uri uri) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source src = ImageDecoder.createSource(context.getContentResolver(), uri);
            return ImageDecoder.decodeBitmap(src, (decoder, info, source) -> {
                // Software allocation keeps the result readable by getPixels, which hardware
                // bitmaps do not allow.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                int w = info.getSize().getWidth();
                int h = info.getSize().getHeight();
                int longEdge = Math.max(w, h);
                if (longEdge > MAX_IMAGE_SIDE) {
                    // For a 4000x3000 image, scale is 0.64 and the target size is 2560x1920.
                    float scale = (float) MAX_IMAGE_SIDE / longEdge;
                    decoder.setTargetSize(
                            Math.max(1, Math.round(w * scale)),
                            Math.max(1, Math.round(h * scale)));
                }
            });
        }

        // A bounds-only pass reads the dimensions without pixels, and the stream is reopened
        // afterwards because this pass consumes it.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sample = 1;
        int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
        // inSampleSize works best with powers of two. With a 4000 long edge the sample becomes 2,
        // giving 2000x1500.
        while (longEdge / sample > MAX_IMAGE_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }
}
