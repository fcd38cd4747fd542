/*
 * Drives MediaStoreExportHandler only through its channel, the way the engine would: attach
 * registers it in the handlers map, and send builds a MethodCall from name/value pairs and records
 * whichever Result callback fires. Exports land in MediaStore.Downloads under Download/<app
 * folder>/<relative path>, served by the fake provider. entries() counts that table, so a test can
 * tell whether a call added a row.
 */
package app.mediastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.ByteStreams;
import mediaprovider.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreExportHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The engine's side: one handler per channel name. */
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** What the handler answers. */
    static class Answer implements MethodChannel.Result {
        Object value;
        String errorCode;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Only the code is kept, so tests match on the error code and never on the message.
            this.errorCode = errorCode;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }

    @Before
    public void attach() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The handler is a shared singleton; re-attaching before each test re-puts the channel
        // name, so the map always holds it.
        MediaStoreExportHandler.INSTANCE.onAttachedToEngine(handlers::put, app);
    }

    /** Sends a method call with its arguments, given as name, value, name, value... */
    private Answer send(String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        // Arguments must come in pairs; an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        Answer answer = new Answer();
        // If attach had not run, get returns null and this call throws NullPointerException.
        handlers.get("android_media_export").onMethodCall(new MethodCall(method, map), answer);
        return answer;
    }

    private int entries() {
        // A null projection and selection count every Downloads row.
        try (Cursor c = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void resolveExportUsesMediaStore() {
        Map<?, ?> paths = (Map<?, ?>) send("resolveExport", "appFolderName", "MyApp").value;

        // MediaStore mode gives no legacy root path, while a space-check path is still returned.
        assertEquals(true, paths.get("useMediaStore"));
        assertNull(paths.get("legacyRootPath"));
        assertTrue(paths.get("spaceCheckPath") instanceof String);
        assertEquals("MyApp", paths.get("appFolderName"));
    }

    @Test
    public void copyExportFilePublishesANestedExportThatTheQueriesFind() throws IOException {
        byte[] bytes = { 1, 2, 3, 4, 5 };
        File source = new File(app.getCacheDir(), "source.jpg");
        Files.write(source.toPath(), bytes);

        Answer copied = send("copyExportFile", "sourcePath", source.getPath(),
            "relativePathUnderAppFolder", "2024/01/photo.jpg", "appFolderName", "MyApp");
        assertNull(copied.errorCode);

        // expectedBytes 5 matches the five written bytes and 6 does not, so sizes are compared
        // exactly.
        assertEquals(true, send("exportFileExistsWithSize", "relativePathUnderAppFolder", "2024/01/photo.jpg",
            "appFolderName", "MyApp", "expectedBytes", 5).value);
        assertEquals(false, send("exportFileExistsWithSize", "relativePathUnderAppFolder", "2024/01/photo.jpg",
            "appFolderName", "MyApp", "expectedBytes", 6).value);
        // The length comes back as a Long, and a path never exported yields null rather than an
        // error.
        assertEquals(5L, send("exportFileLengthIfExists", "relativePathUnderAppFolder", "2024/01/photo.jpg",
            "appFolderName", "MyApp").value);
        assertNull(send("exportFileLengthIfExists", "relativePathUnderAppFolder", "2024/01/never.jpg",
            "appFolderName", "MyApp").value);

        // The nested path becomes relative_path with a trailing slash, and the file name goes to
        // _display_name.
        try (Cursor c = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "mime_type" }, "relative_path = ? AND _display_name = ?",
                new String[] { "Download/MyApp/2024/01/", "photo.jpg" }, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("image/jpeg", c.getString(1));
            try (InputStream in = app.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                assertArrayEquals(bytes, ByteStreams.toByteArray(in));
            }
        }

        int before = entries();
        // With expectedBytesForSkip equal to the existing size, the copy is skipped and the row
        // count stays the same.
        send("copyExportFile", "sourcePath", source.getPath(), "relativePathUnderAppFolder", "2024/01/photo.jpg",
            "appFolderName", "MyApp", "expectedBytesForSkip", 5);
        assertEquals(before, entries());

        // A missing source is reported through the copy_failed code rather than thrown.
        assertEquals("copy_failed", send("copyExportFile", "sourcePath", new File(app.getCacheDir(), "missing").getPath(),
            "relativePathUnderAppFolder", "x.jpg", "appFolderName", "MyApp").errorCode);
    }

    @Test
    public void anyOtherMethodIsNotImplemented() {
        assertTrue(send("deleteExport").notImplemented);
    }

    @Test
    public void mimeTypesAndRelativePaths() {
        MediaStoreExportHandler handler = MediaStoreExportHandler.INSTANCE;
        // Extensions match case-insensitively, heif maps to the heic type, and a name with no
        // extension falls back to application/octet-stream.
        assertEquals("image/jpeg", handler.mimeTypeFor("PHOTO.JPEG"));
        assertEquals("image/heic", handler.mimeTypeFor("live.heif"));
        assertEquals("video/quicktime", handler.mimeTypeFor("clip.Mov"));
        assertEquals("application/octet-stream", handler.mimeTypeFor("notes"));

        // Backslashes become slashes, empty segments are dropped, and the result ends in exactly
        // one slash; an empty path leaves just the app folder.
        assertEquals("Download/MyApp/a/b/", handler.buildRelativePath("MyApp", "a\\b//"));
        assertEquals("Download/MyApp/", handler.buildRelativePath("MyApp", ""));
    }
}
