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
        return new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, 100, 100);
    }

    /** Whether pixel (x, y) of a 160x120 picture with the code at (30, 10) is dark. */
    static boolean dark(BitMatrix code, int x, int y) {
        return code != null && x >= 30 && x < 130 && y >= 10 && y < 110 && code.get(x - 30, y - 10);
    }

    /** A 160x120 Y plane, two bytes a pixel and rows padded by 8, as a camera may deliver it. */
    static ImageProxy frame(BitMatrix code, int rotation) {
        int w = 160, h = 120, rowStride = 2 * w + 8;
        byte[] y = new byte[rowStride * h];
        for (int i = 0; i < w * h; i++) {
            y[(i / w) * rowStride + (i % w) * 2] = (byte) (dark(code, i % w, i / w) ? 0 : 255);
        }
        ImageProxy.PlaneProxy plane = proxy(ImageProxy.PlaneProxy.class, m -> switch (m) {
            case "getBuffer" -> ByteBuffer.wrap(y);
            case "getRowStride" -> rowStride;
            default -> 2;
        });
        ImageInfo info = proxy(ImageInfo.class, m -> rotation);
        return proxy(ImageProxy.class, m -> switch (m) {
            case "getPlanes" -> new ImageProxy.PlaneProxy[] {plane};
            case "getWidth" -> w;
            case "getHeight" -> h;
            case "getImageInfo" -> info;
            default -> null;
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> answer.apply(method.getName()));
    }

    static Uri image(BitMatrix code, boolean inverted) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 160 * 120; i++) {
            bitmap.setPixel(i % 160, i / 160, dark(code, i % 160, i / 160) != inverted ? 0xFF000000 : 0xFFFFFFFF);
        }
        File file = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static Uri notAnImage() throws Exception {
        File file = File.createTempFile("text", ".png");
        Files.writeString(file.toPath(), "not an image");
        return Uri.fromFile(file);
    }

    @Test
    public void decodesFramesInEachRotationAndNullWithoutCode() throws Exception {
        for (int rotation : new int[] {0, 90, 180, 270}) {
            assertEquals("rotation " + rotation, TEXT, QrDecoder.decode(frame(code(), rotation)));
        }
        assertNull(QrDecoder.decode(frame(null, 90)));
    }

    @Test
    public void decodesImagesDarkOrLightOnDarkAndRejectsOtherFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(TEXT, QrDecoder.decode(context, image(code(), false)));
        assertEquals(TEXT, QrDecoder.decode(context, image(code(), true)));
        assertThrows(java.io.IOException.class, () -> QrDecoder.decode(context, notAnImage()));
    }

    @Test
    public void decodesImagesBeforeAndroidP() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        assertEquals(TEXT, QrDecoder.decode(context, image(code(), false)));
        assertNull(QrDecoder.decode(context, notAnImage()));
    }

    @Test
    public void applicationIconIsTheIdThatRNames() {
        assertEquals(R.mipmap.ic_launcher, RuntimeEnvironment.getApplication().getApplicationInfo().icon);
    }
}
