/*
 * Runs the library once under Robolectric in a fixed order. The fake media provider is registered
 * first, because every resolver call below depends on it. The export handler is attached to a
 * plain map before its channel is looked up. The bitmap is encoded before the MediaStore entry is
 * created, because those JPEG bytes become the entry's content. Nothing is asserted: channel
 * errors and notImplemented answers are printed rather than failing the run.
 */
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import app.files.FileUtils;
import app.math.DoubleRounding;
import app.mediastore.MediaStoreExportHandler;
import bitmap.BitmapEncoder;
import io.ByteStreams;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import load.Options;
import mediaprovider.MediaStoreProvider;
import resource.Resource;
import store.InstallerStores;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the host's part (Android's media provider and the Flutter engine's channel),
 * then calls each library area once as an app would, printing what comes back. Run it with
 * {@code mvn -q test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding MediaStoreProvider to the media authority is what lets the MediaStore Uris below
        // reach a provider at all.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        // The Flutter engine: a messenger that keeps the handler per channel name.
        Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
        // handlers::put stands in for the messenger, so the handler's registration lands in the
        // map under its channel name.
        MediaStoreExportHandler.INSTANCE.onAttachedToEngine(handlers::put, app);
        MethodChannel.MethodCallHandler channel = handlers.get("android_media_export");

        File source = new File(app.getCacheDir(), "report.pdf");
        Files.write(source.toPath(), "a small report".getBytes());
        Map<String, Object> args = new HashMap<>();
        args.put("appFolderName", "MyApp");
        args.put("sourcePath", source.getPath());
        args.put("relativePathUnderAppFolder", "2024/01/report.pdf");
        // File.length returns a long, so expectedBytes goes into the map boxed as a Long.
        args.put("expectedBytes", source.length());
        for (String method : new String[] { "resolveExport", "copyExportFile", "exportFileExistsWithSize",
                "exportFileLengthIfExists" }) {
            // The enhanced-for variable is effectively final, so each anonymous Result can print
            // which method answered.
            channel.onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
                public void success(Object result) {
                    System.out.println(method + " -> " + result);
                }

                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    System.out.println(method + " -> error " + errorCode + ": " + errorMessage);
                }

                public void notImplemented() {
                    System.out.println(method + " -> not implemented");
                }
            });
        }

        // The library, as an app calls it.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Resource bitmapResource = new Resource() {
            public Object get() {
                return bitmap;
            }

            public void recycle() {
                bitmap.recycle();
            }
        };
        // The encoder recycles the bitmap it is given, as BitmapTransformsTest asserts, so bitmap
        // is unusable after this line.
        byte[] jpeg = (byte[]) new BitmapEncoder().transform(bitmapResource, new Options()).get();
        System.out.println("BitmapEncoder: " + jpeg.length + " JPEG bytes");
        System.out.println("ByteStreams.toByteArray: " + ByteStreams.toByteArray(new ByteArrayInputStream(jpeg)).length + " bytes");
        // HALF_UP sends a tie away from zero, so -2.5 prints -3.
        System.out.println("DoubleRounding.roundToLong(-2.5, HALF_UP): " + DoubleRounding.roundToLong(-2.5, RoundingMode.HALF_UP));

        ContentValues picked = new ContentValues();
        picked.put("_display_name", "IMG_20240102_153045.jpg");
        picked.put("mime_type", "image/jpeg");
        // Insert only creates the row; the bytes are streamed in afterwards, so copyToCacheFile
        // reads a real JPEG.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picked);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(jpeg);
        }
        System.out.println("FileUtils.copyToCacheFile: " + new FileUtils().copyToCacheFile(app, uri));
        System.out.println("InstallerStores.getStoreName: " + InstallerStores.getStoreName(app));
    }
}
