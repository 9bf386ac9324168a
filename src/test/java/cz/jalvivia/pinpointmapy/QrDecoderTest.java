/*
 * Builds test inputs for QrDecoder from one QR code of TEXT: a camera frame made of dynamic
 * proxies, and PNG files drawn with Bitmap. MainActivityTest reuses these helpers. Both kinds draw
 * the same 160x120 picture through dark. The tests cover the four rotations, a frame without a
 * code, light-on-dark images, and a non-image file at the default SDK and at SDK 27.
 */
package cz.jalvivia.pinpointmapy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QrDecoderTest {
    static final String TEXT = "geo:50.0875,14.4213";

    static BitMatrix code() throws Exception {
        // dark reads offsets 0 to 99 on each axis, so it relies on the matrix being at least 100
        // by 100.
        return new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, 100, 100);
    }

    /** Whether pixel (x, y) of a 160x120 picture, with the code (if any) at (30, 10), is dark. */
    static boolean dark(BitMatrix code, int x, int y) {
        // Pixel (30, 10) maps to code cell (0, 0) and (129, 109) to (99, 99); all else is light,
        // and a null code gives an all-light picture.
        return code != null && x >= 30 && x < 130 && y >= 10 && y < 110 && code.get(x - 30, y - 10);
    }

    /** A Y plane of two bytes a pixel, its rows padded by 8, as a camera may deliver it. */
    static ImageProxy frame(BitMatrix code, int rotation) {
        // Row stride 328 is 160 pixels times 2 bytes plus 8 bytes of padding, over 120 rows.
        byte[] y = new byte[328 * 120];
        for (int i = 0; i < 160 * 120; i++) {
            // Pixel i sits at row i / 160 and column i % 160, at byte row * 328 + column * 2. For
            // example, i = 161 lands at 330. The second byte of each pair and the padding stay
            // zero.
            y[i / 160 * 328 + i % 160 * 2] = (byte) (dark(code, i % 160, i / 160) ? 0 : 255);
        }
        ImageProxy.PlaneProxy plane = proxy(ImageProxy.PlaneProxy.class,
                m -> m.equals("getBuffer") ? ByteBuffer.wrap(y) : m.equals("getRowStride") ? 328 : 2);
        // Every ImageInfo method answers the rotation, so getRotationDegrees returns it.
        ImageInfo info = proxy(ImageInfo.class, m -> rotation);
        return proxy(ImageProxy.class, m -> switch (m) {
            case "getPlanes" -> new ImageProxy.PlaneProxy[] {plane};
            case "getWidth" -> 160;
            case "getHeight" -> 120;
            case "getImageInfo" -> info;
            default -> null;
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        // The handler sees only the method name, ignoring the receiver and arguments, so Object
        // methods such as toString also go through answer.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> answer.apply(method.getName()));
    }

    static Uri image(BitMatrix code, boolean inverted) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 160 * 120; i++) {
            // Comparing with inverted flips the colours: true gives a white code on black, which
            // the second test expects to decode the same.
            bitmap.setPixel(i % 160, i / 160, dark(code, i % 160, i / 160) != inverted ? 0xFF000000 : 0xFFFFFFFF);
        }
        File file = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the decoded pixels match the ones
            // set.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static Uri notAnImage() throws Exception {
        // The name ends in .png but the file holds four bytes of text, so only its content shows
        // it is not an image.
        return Uri.fromFile(Files.writeString(File.createTempFile("text", ".png").toPath(), "text").toFile());
    }

    @Test
    public void decodesFramesInEachRotationAndNullWithoutCode() throws Exception {
        for (int rotation : new int[] {0, 90, 180, 270}) {
            assertEquals("rotation " + rotation, TEXT, QrDecoder.decode(frame(code(), rotation)));
        }
        assertNull(QrDecoder.decode(frame(null, 90)));
    }

    @Test
    public void decodesImagesDarkOrLightOnDarkAndRejectsOtherFilesBeforeAndSinceAndroidP() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(TEXT, QrDecoder.decode(context, image(code(), false)));
        assertEquals(TEXT, QrDecoder.decode(context, image(code(), true)));
        assertThrows(IOException.class, () -> QrDecoder.decode(context, notAnImage()));
        // At SDK 27 the same non-image file must give null instead of the IOException seen at the
        // default SDK, while a real image still decodes.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        assertEquals(TEXT, QrDecoder.decode(context, image(code(), false)));
        assertNull(QrDecoder.decode(context, notAnImage()));
    }

    @Test
    public void applicationIconIsTheIdThatRNames() {
        // Checks that the manifest's application icon resolves to R.mipmap.ic_launcher.
        assertEquals(R.mipmap.ic_launcher, RuntimeEnvironment.getApplication().getApplicationInfo().icon);
    }
}
