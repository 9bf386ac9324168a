/*
 * Runs MainActivity under Robolectric through both entry points and reads back the text of its
 * content view. Shared images are decoded on the activity's background thread, so share polls for
 * the result. Camera frames are passed straight to analyze.
 */
package cz.jalvivia.pinpointmapy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The content view is the lone TextView set in onCreate.
     */
    static String shown(MainActivity activity) {
        return ((TextView) shadowOf(activity).getContentView()).getText().toString();
    }

    static String share(Uri image) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, image);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Up to 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper so the
        // runnable posted by show runs. The loop stops at the first non-empty text.
        for (int i = 0; i < 1000 && shown(activity).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown(activity);
    }

    @Test
    public void showsTheTextOfASharedImageOrAMessage() throws Exception {
        assertEquals(QrDecoderTest.TEXT, share(QrDecoderTest.image(QrDecoderTest.code(), false)));
        assertEquals("No QR code could be read from this image.", share(QrDecoderTest.notAnImage()));
    }

    @Test
    public void showsTheTextOfACameraFrame() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Called on the test's main thread, so runOnUiThread in show runs at once and the text is
        // set before the assert.
        activity.analyze(QrDecoderTest.frame(QrDecoderTest.code(), 90));
        assertEquals(QrDecoderTest.TEXT, shown(activity));
    }
}
