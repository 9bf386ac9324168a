/*
 * Decodes QR text either from an image shared to the app or from back-camera frames, and shows it
 * in a single TextView. In onCreate, a shared image is decoded on the one-thread executor.
 * Otherwise the camera starts once the camera permission is held or granted. Camera frames reach
 * analyze on that same executor. Both paths end in show, which posts the text to the UI thread.
 * The activity forwards its own callbacks to its LifecycleRegistry, so the CameraX binding follows
 * it, and onDestroy shuts the executor down.
 */
package cz.jalvivia.pinpointmapy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the text of a QR code scanned by the back camera, or of an image shared to the app.
 */
public final class MainActivity extends Activity implements LifecycleOwner, ImageAnalysis.Analyzer {

    /**
     * Activity is not a LifecycleOwner itself, so this registry is what bindToLifecycle observes,
     * and it only moves through the events forwarded in the callbacks below.
     */
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    /**
     * One thread serves both shared-image decoding and frame analysis, so frames are handled one
     * at a time and never on the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forwarding ON_CREATE here and ON_START in onStart brings the registry to STARTED, the
        // state in which a bound camera delivers frames.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        text = new TextView(this);
        setContentView(text);
        // A shared image wins over the camera, which is then never started; without EXTRA_STREAM
        // the uri is null and goes to decode as it is.
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            executor.execute(() -> show(decode(uri)));
        } else if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            // The request code 0 is never checked; the result callback looks only at the first
            // grant result.
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 0);
        }
    }

    /**
     * Never returns null: a null result and an IOException both become the same message, so show
     * always sets some text.
     */
    private String decode(Uri uri) {
        try {
            String result = QrDecoder.decode(this, uri);
            if (result != null) return result;
        } catch (IOException e) {
            // A stream that cannot be read gets the same message.
        }
        return "No QR code could be read from this image.";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as from a cancelled request, leaves the camera off and the view
        // empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCamera();
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> provider = ProcessCameraProvider.getInstance(this);
        // The listener runs through runOnUiThread because CameraX binding must happen on the main
        // thread.
        provider.addListener(() -> {
            ImageAnalysis analysis = new ImageAnalysis.Builder().build();
            analysis.setAnalyzer(executor, this);
            try {
                provider.get().bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, analysis);
            } catch (ExecutionException | InterruptedException e) {
                show("The camera cannot be opened.");
            }
        }, this::runOnUiThread);
    }

    @Override
    public void analyze(ImageProxy image) {
        // The frame is closed straight after decoding so CameraX can hand over the next one;
        // frames without a code keep the last text on screen.
        String result = QrDecoder.decode(image);
        image.close();
        if (result != null) show(result);
    }

    private void show(String result) {
        // Called from the executor thread, so the view change is posted to the UI thread.
        runOnUiThread(() -> text.setText(result));
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // Queued work may still finish, but no new task is accepted after this.
        executor.shutdown();
        super.onDestroy();
    }
}
