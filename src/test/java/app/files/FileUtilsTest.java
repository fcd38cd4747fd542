/*
 * Checks FileUtils against a fake MediaStore provider under Robolectric. Photos are built as real
 * JPEGs with EXIF tags, inserted through the content resolver the way a picker hands them over,
 * then copied and described. Expected times come from local(), which reads wall-clock fields in
 * the system zone, so EXIF and file-name times count as local while strings ending in Z or an
 * offset are absolute. Video metadata comes from Robolectric's shadow retriever keyed by file
 * path, so no real video is decoded.
 */
package app.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import app.media.MediaResult;
import mediaprovider.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void registerMediaStore() {
        // @Before runs before every test, so each one finds the provider registered under the
        // media authority before its first insert.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * Turns wall-clock fields into epoch milliseconds in the JVM's default zone, matching how the
     * parsers read times that carry no zone.
     */
    static long local(int y, int mo, int d, int h, int mi, int s) {
        return LocalDateTime.of(y, mo, d, h, mi, s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** A 40x30 JPEG carrying EXIF dates and a GPS position, made as a camera would. */
    private byte[] cameraJpeg() throws IOException {
        File file = new File(app.getCacheDir(), "camera.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Compressing a blank bitmap yields a valid 40x30 JPEG; the stream closes before
            // ExifInterface opens the same file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:01:02 15:30:45");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:03:04 10:00:00");
        // 52.52 N, 13.405 E in degrees, minutes and seconds.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "52/1,31/1,12/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "13/1,24/1,18/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // saveAttributes rewrites the file in place, so its bytes are read only after this call.
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    /** A picked MediaStore entry holding the bytes, as a picker hands one over. */
    private Uri picked(ContentValues values, byte[] bytes) throws IOException {
        // The row must exist before bytes can be written to it; the first test later compares the
        // result's identifier with this Uri's last segment.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(bytes);
        }
        return uri;
    }

    private static ContentValues entry(String displayName, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("_display_name", displayName);
        values.put("mime_type", mimeType);
        return values;
    }

    @Test
    public void copyToCacheFileCopiesAndDescribesAPickedPhoto() throws IOException {
        byte[] jpeg = cameraJpeg();
        Uri uri = picked(entry("holiday.jpg", "image/jpeg"), jpeg);

        MediaResult result = new FileUtils().copyToCacheFile(app, uri);

        // The cached copy must match byte for byte, so describing the photo does not alter what
        // was copied.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(result.filePath).toPath()));
        assertEquals("holiday.jpg", result.displayName);
        assertEquals(Long.valueOf(jpeg.length), result.size);
        assertEquals(Long.valueOf(40), result.width);
        assertEquals(Long.valueOf(30), result.height);
        assertEquals("image/jpeg", result.mimeType);
        assertEquals(uri.getLastPathSegment(), result.identifier);
        assertEquals(Long.valueOf(1), result.identifierType);
        assertEquals(uri.toString(), result.uri);
        // DateTimeOriginal becomes dateAdded and DateTime becomes dateModified, both read as local
        // time.
        assertEquals(Long.valueOf(local(2024, 1, 2, 15, 30, 45)), result.dateAdded);
        assertEquals(Long.valueOf(local(2024, 3, 4, 10, 0, 0)), result.dateModified);
        // 52/1,31/1,12/1 is 52 + 31/60 + 12/3600 = 52.52, and the longitude 13 + 24/60 + 18/3600 =
        // 13.405; both stay positive for N and E.
        assertEquals(52.52, result.latitude, 1e-4);
        assertEquals(13.405, result.longitude, 1e-4);
        assertNull(result.duration);
    }

    @Test
    public void copyToCacheFileNamesTheCopyAfterItsTypeAndGivesNullWhenItCannotOpen() throws IOException {
        // The PNG MIME type wins over the .jpeg suffix: the base name is kept and the extension
        // replaced.
        Uri png = picked(entry("photo.jpeg", "image/png"), new byte[] { 1, 2, 3 });
        assertEquals("photo.png", new FileUtils().copyToCacheFile(app, png).displayName);

        // Row 999 was never inserted, so the copy cannot open it and returns null instead of
        // throwing.
        Uri missing = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999);
        assertNull(new FileUtils().copyToCacheFile(app, missing));
    }

    @Test
    public void copyToCachePathGivesACopyInsideTheCache() throws IOException {
        byte[] bytes = { 9, 8, 7, 6 };
        String path = new FileUtils().copyToCachePath(app, picked(entry("notes.jpg", "image/jpeg"), bytes));

        // Checking the separator too means a sibling directory whose name merely begins with the
        // cache name would not pass.
        assertTrue(path.startsWith(app.getCacheDir().getPath() + File.separator));
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void videoHelpersReadTheRetrieversMetadata() throws IOException {
        File video = new File(app.getCacheDir(), "clip.mp4");
        video.createNewFile();
        String path = video.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12345");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DATE, "20240102T153045.000Z");
        // The location string is sign-prefixed latitude then longitude, so -013.4050 becomes
        // -13.405.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_LOCATION, "+52.5200-013.4050/");

        assertEquals(Long.valueOf(12345), FileUtils.getVideoDuration(video));
        assertArrayEquals(new int[] { 1920, 1080 }, FileUtils.getVideoDimensions(video));
        long utc = 1704209445000L;
        // Both slots come from the one METADATA_KEY_DATE value, and the trailing Z makes it UTC,
        // so the expected value is a fixed constant rather than local().
        assertArrayEquals(new Long[] { utc, utc }, FileUtils.getVideoDates(video));
        assertArrayEquals(new double[] { 52.52, -13.405 }, FileUtils.getVideoLatLong(video), 1e-9);

        File broken = new File(app.getCacheDir(), "broken.mp4");
        broken.createNewFile();
        // A non-numeric duration gives null rather than a NumberFormatException, and with no
        // location key the lat/long lookup is null too.
        ShadowMediaMetadataRetriever.addMetadata(broken.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "long");
        assertNull(FileUtils.getVideoDuration(broken));
        assertNull(FileUtils.getVideoLatLong(broken));
    }

    @Test
    public void mediaDatesFallBackToDateAddedAndLastModified() {
        ContentValues values = entry("old.jpg", "image/jpeg");
        // A datetaken of 0 counts as unset, so the first slot falls back to date_added, given in
        // seconds and multiplied by 1000; last_modified is already in milliseconds, so its
        // trailing 123 survives.
        values.put("datetaken", 0);
        values.put("date_added", 1704209445L);
        values.put("last_modified", 1704209445123L);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        assertArrayEquals(new Long[] { 1704209445000L, 1704209445123L }, FileUtils.getMediaDates(app, uri));
    }

    @Test
    public void parsersReadEachDateFormatAndStripExtensions() {
        assertEquals(Long.valueOf(local(2024, 1, 2, 15, 30, 45)), FileUtils.parseExifDate("2024:01:02 15:30:45"));
        // Dashes instead of colons, with no time part, do not match the EXIF pattern.
        assertNull(FileUtils.parseExifDate("2024-01-02"));

        assertEquals(Long.valueOf(1704209445000L), FileUtils.parseDateString("2024-01-02T15:30:45Z"));
        // The +0200 offset is taken off, so 17:30:45 at +02:00 is the same instant as 15:30:45Z.
        assertEquals(Long.valueOf(1704209445000L), FileUtils.parseDateString("20240102T173045+0200"));
        assertEquals(Long.valueOf(local(2024, 1, 2, 15, 30, 45)), FileUtils.parseDateString("2024/01/02 15.30.45"));
        assertNull(FileUtils.parseDateString("yesterday"));

        assertEquals(Long.valueOf(local(2024, 1, 2, 15, 30, 45)), FileUtils.parseDateFromFileName("IMG_20240102_153045.jpg"));
        // Month 13 is rejected rather than rolled into the next year, so the name yields null.
        assertNull(FileUtils.parseDateFromFileName("IMG_20241302_153045.jpg"));

        // Only the suffix after the last dot goes, and a name with no dot comes back unchanged.
        assertEquals("archive.tar", FileUtils.stripExtension("archive.tar.gz"));
        assertEquals("README", FileUtils.stripExtension("README"));
    }
}
