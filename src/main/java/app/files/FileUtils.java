package app.files;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import app.exif.ExifReader;
import app.log.Logger;
import app.media.MediaResult;

/**
 * File utility functions.
 */
public class FileUtils {

    /**
     * Neither stream is closed here; the caller owns both. Output is flushed once at the end,
     * after read returns -1.
     */
    public static void copyStream(InputStream pInput, OutputStream pOutput) throws IOException {
        final int bufferSize = 1024 * 4;
        final byte[] buffer = new byte[bufferSize];

        int bytesRead;
        while ((bytesRead = pInput.read(buffer)) != -1) {
            pOutput.write(buffer, 0, bytesRead);
        }
        pOutput.flush();
    }

    public static String stripExtension(String pFilename) {
        // Only the last dot counts. "archive.tar.gz" gives "archive.tar", ".hidden" gives "", and
        // a name without a dot is returned unchanged.
        final int extPos = pFilename.lastIndexOf('.');
        if (extPos < 0) return pFilename;
        return pFilename.substring(0, extPos);
    }

    /**
     * Retrieve the document ID from a given Uri.
     */
    public static String getDocumentId(Context pContext, Uri pUri) {
        String documentId = null;
        try {
            if ( DocumentsContract.isDocumentUri(pContext, pUri) ) {
                // Only document Uris yield an id. For any other Uri, or if the check throws, the
                // result is null.
                documentId = DocumentsContract.getDocumentId(pUri);
            }
        } catch (Exception ignored) {
        }

        return documentId;
    }

    /**
     * Try to get the date-taken and date-modified from EXIF headers.
     */
    public static Long[] getExifDates(File pFile) {
        if ( pFile == null || !pFile.exists() ) return null;
        try {
            ExifReader exifReader = new ExifReader(pFile.getAbsolutePath());
            String dtStr;
            Long dateTakenMillis = null;
            Long dateModifiedMillis = null;

            // 1. DateTimeOriginal (ideal source for date taken)
            dtStr = exifReader.getAttribute("DateTimeOriginal");
            if (dtStr != null && !dtStr.isEmpty()) dateTakenMillis = parseExifDate(dtStr);

            // 2. DateTimeDigitized (fallback for date taken)
            if (dateTakenMillis == null) {
                dtStr = exifReader.getAttribute("DateTimeDigitized");
                if (dtStr != null && !dtStr.isEmpty()) dateTakenMillis = parseExifDate(dtStr);
            }

            // 3. DateTime (used for date modified)
            dtStr = exifReader.getAttribute("DateTime");
            if (dtStr != null && !dtStr.isEmpty()) dateModifiedMillis = parseExifDate(dtStr);

            // Fallbacks
            if (dateTakenMillis == null && dateModifiedMillis != null) dateTakenMillis = dateModifiedMillis;

            // Element 0 is never null in a returned array, because it falls back to DateTime.
            // Element 1 may be null. If neither date is found the method returns null, never an
            // array of two nulls.
            if (dateTakenMillis != null || dateModifiedMillis != null) return new Long[] {
                dateTakenMillis, dateModifiedMillis };
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Extract latitude and longitude from a file using ExifReader.
     */
    public static double[] getLatLongFromFile(File pFile) {
        if ( pFile == null || !pFile.exists() ) return null;
        try {
            ExifReader exifReader = new ExifReader(pFile.getAbsolutePath());
            float[] latLong = new float[2];
            // getLatLong fills the two-element array with latitude then longitude, and these are
            // widened to double. Without GPS tags the result is null.
            if (exifReader.getLatLong(latLong) ) return new double[] {
                latLong[0],
                latLong[1] };
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Extract latitude and longitude from an InputStream using ExifReader.
     */
    public static double[] getLatLongFromStream(InputStream pStream) {
        if (pStream == null) return null;
        try {
            // The stream stays open; the caller owns it and must close it.
            ExifReader exifReader = new ExifReader(pStream);
            float[] latLong = new float[2];
            if (exifReader.getLatLong(latLong)) return new double[] {
                latLong[0],
                latLong[1] };
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Get the file extension from a uri (e.g. `my_pic.png` should return `.png`).
     */
    public static String getFileExtension(Context pContext, Uri pUri) {
        String fileExtension;

        try {
            // A Uri with no scheme throws here and the method returns null. For content Uris the
            // extension comes from the provider's MIME type, for example image/png gives "png".
            if (pUri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                final ContentResolver cr = pContext.getContentResolver();
                final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                fileExtension = mimeTypeMap.getExtensionFromMimeType(cr.getType(pUri));
            } else {
                // For non-content Uris the extension is taken from the path text alone, without
                // looking at the file contents.
                final String fileName = Uri.fromFile(new File(pUri.getPath())).toString();
                fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            }
        } catch (Exception e) {
            return null;
        }

        if (fileExtension == null || fileExtension.isEmpty()) return null;
        // The leading dot is included, so callers can append the result directly to a base name.
        return "." + fileExtension;
    }

    /**
     * Get the display name of the file at `pUri`.
     */
    public static String getDisplayName(Context pContext, Uri pUri) {
        try (Cursor cursor = queryDisplayNameCursor(pContext, pUri)) {
            // The projection asks for DISPLAY_NAME alone, so column 0 is that name. Only the first
            // row is used, and the cursor is closed on every path.
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= 1) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * Get Length from a media asset.
     */
    public static Long getFileSize(ContentResolver contentResolver, Uri uri) {
        // Only the first row is read. A missing or null SIZE column, or any query failure, returns
        // null instead of 0.
        try (Cursor cursor = contentResolver.query(uri, new String[] { MediaStore.Images.Media.SIZE }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                if (sizeColumnIndex >= 0 && !cursor.isNull(sizeColumnIndex)) {
                    return cursor.getLong(sizeColumnIndex);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Get the Media Store ID from a `pUri` (basically, the MediaStore identifier if it exists).
     */
    public static Long getMediaStoreId(ContentResolver pResolver, Uri pUri) {
        // For media store uris, we can use MediaStore queries to get ID info
        Cursor cursor = null;
        try
        {
            cursor = pResolver.query(
                pUri,
                new String[] { MediaStore.Images.Media._ID },
                null, null, null );
            if ( cursor != null && cursor.moveToFirst() ) {
                final int idIdx = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                // The id is taken from the first row only. A missing column or SQL NULL returns
                // null.
                if (idIdx >= 0 && !cursor.isNull(idIdx)) return cursor.getLong(idIdx);
            }
        } catch (Exception e) {
            // Certain URIs may throw exceptions
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Returns the image dimensions from a `Uri`
     */
    public static int[] getImageDimensionsFromUri(ContentResolver pResolver, Uri pUri,
                                                  String pMimeType)
    {
        try {
            if ( pMimeType != null && pMimeType.startsWith("image/") ) {
                // The stream is closed by try-with-resources. Unreadable or remote-only content
                // ends in the catch and returns null.
                try ( InputStream stream = pResolver.openInputStream(pUri) )
                {
                    if (stream != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Only the header is read, so no pixel memory is allocated. On failure
                        // outWidth and outHeight stay at -1, which the positive check below
                        // filters out.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(stream, null, options);
                        if ( options.outWidth > 0 && options.outHeight > 0 ) {
                            return new int[]{ options.outWidth, options.outHeight };
                        }
                    }
                }
            }
        } catch (Exception e) {
            // In case we encounter cloud or broken files
        }
        return null;
    }

    /**
     * Returns the image dimensions from a `File`
     */
    public static int[] getImageDimensionsFromFile(File pFile) {
        try {
            if (pFile != null && pFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(pFile.getPath(), options);
                if ( options.outWidth > 0 && options.outHeight > 0 ) {
                    return new int[]{ options.outWidth, options.outHeight };
                }
            }
        } catch (Exception e) {
            // In case we encounter cloud or broken files
        }
        return null;
    }

    /**
     * Try to get `date taken` & `date modified` (in that order) from Media table.
     */
    public static Long[] getMediaDates(Context pContext, Uri pUri) {
        if (pUri == null) return null;
        Cursor cur = null;
        try {
            // `datetaken` is preferred for the date taken, `date_added` is its fallback;
            // `date_modified` (seconds) is preferred for the date modified, `last_modified` (millis) its fallback
            final String[] columns = {
                "datetaken",
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED,
                "last_modified" };
            cur = pContext.getContentResolver().query(pUri, columns, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                int dateTakenIdx = cur.getColumnIndex("datetaken");
                Long dateTakenMillis = (dateTakenIdx >= 0 && !cur.isNull(dateTakenIdx)) ?
                    cur.getLong(dateTakenIdx) : null;
                // A non-positive datetaken counts as missing, so the date_added fallback can
                // apply.
                if (dateTakenMillis != null && dateTakenMillis <= 0) dateTakenMillis = null;

                int dateAddedIdx = cur.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                if (dateTakenMillis == null &&
                    dateAddedIdx >= 0 &&
                    !cur.isNull(dateAddedIdx) &&
                    cur.getLong(dateAddedIdx) > 0)
                {
                    // date_added is stored in seconds, for example 1704209445 s becomes
                    // 1704209445000 ms. Zero or negative values count as missing.
                    dateTakenMillis = cur.getLong(dateAddedIdx) * 1000;
                }

                int dateModifiedIdx = cur.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                Long dateModifiedMillis = null;
                if (dateModifiedIdx >= 0 &&
                    !cur.isNull(dateModifiedIdx) &&
                    cur.getLong(dateModifiedIdx) > 0)
                {
                    dateModifiedMillis = cur.getLong(dateModifiedIdx) * 1000;
                }
                if (dateModifiedMillis == null) {
                    int lastModifiedIdx = cur.getColumnIndex("last_modified");
                    if (lastModifiedIdx >= 0 &&
                        !cur.isNull(lastModifiedIdx) &&
                        cur.getLong(lastModifiedIdx) > 0)
                    {
                        // last_modified is already in milliseconds, so it is used without scaling.
                        // It is consulted only when date_modified gives nothing usable.
                        dateModifiedMillis = cur.getLong(lastModifiedIdx);
                    }
                }

                if (dateTakenMillis != null || dateModifiedMillis != null) return new Long[] {
                    dateTakenMillis, dateModifiedMillis };
                return null;
            }
        } catch (Exception ignored) {
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return null;
    }

    /**
     * Get video duration using MediaMetadataRetriever.
     * Returns duration in milliseconds, or null if not available.
     */
    public static Long getVideoDuration(File pFile) {
        if (pFile == null || !pFile.exists()) return null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(pFile.getAbsolutePath());
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration string is in milliseconds. A non-numeric or non-positive value gives
            // null.
            if (durationStr != null) {
                try {
                    long duration = Long.parseLong(durationStr);
                    if (duration > 0) return duration;
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (Exception ignored) {
        } finally {
            // release runs on every path after construction, including failed setDataSource, so
            // the retriever is never left open.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Get video GPS coordinates using MediaMetadataRetriever.
     * Returns array of [latitude, longitude] or null if not available.
     */
    public static double[] getVideoLatLong(File pFile) {
        if (pFile == null || !pFile.exists()) return null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(pFile.getAbsolutePath());
            // ISO 6709, such as "+52.5200+013.4050/": signed latitude, then signed longitude.
            String location = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
            if (location != null) {
                java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("([+-]\\d+(?:\\.\\d+)?)([+-]\\d+(?:\\.\\d+)?)").matcher(location);
                if (m.lookingAt()) {
                    return new double[] { Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)) };
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Get video dimensions using MediaMetadataRetriever.
     * Returns array of [width, height] or null if not available.
     */
    public static int[] getVideoDimensions(File pFile) {
        if (pFile == null || !pFile.exists()) return null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(pFile.getAbsolutePath());
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (width != null && height != null) {
                // A non-numeric width or height throws here and is caught below, giving null.
                int w = Integer.parseInt(width);
                int h = Integer.parseInt(height);
                if (w > 0 && h > 0) {
                    return new int[] { w, h };
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Extract dates from video file metadata using MediaMetadataRetriever.
     * Returns array of [dateTaken, dateModified] in milliseconds, or null if not available.
     */
    public static Long[] getVideoDates(File pFile) {
        if (pFile == null || !pFile.exists()) return null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(pFile.getAbsolutePath());

            Long dateTakenMillis = null;
            Long dateModifiedMillis = null;

            // Try to get creation date (METADATA_KEY_DATE format: "yyyyMMdd'T'HHmmss.SSS'Z'")
            String dateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // An empty date string is skipped; parseDateString also returns null for text it
            // cannot parse.
            if (dateStr != null && !dateStr.isEmpty()) {
                dateTakenMillis = parseDateString(dateStr);
            }
            // Use the same value for date modified as a fallback
            if (dateTakenMillis == null && dateModifiedMillis == null) return null;
            return new Long[] {
                dateTakenMillis != null ? dateTakenMillis : dateModifiedMillis,
                dateModifiedMillis != null ? dateModifiedMillis : dateTakenMillis
            };
        } catch (Exception ignored) {
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Try to parse a date string from filename (e.g. "IMG_YYYYMMDD_HHMMSS.ext").
     */
    public static Long parseDateFromFileName(String pFileName) {
        if (pFileName == null) return null;

        // Match patterns like 20240102_153045 or 20240102-153045 or 20240102153045
        java.util.regex.Pattern p = java.util.regex.Pattern.compile(".*?(\\d{8})[\\-_]?(\\d{6}).*");
        java.util.regex.Matcher m = p.matcher(pFileName);
        if (m.matches()) {
            String ymd = m.group(1);
            String hms = m.group(2);
            String combined = ymd + hms;
            try {
                java.text.DateFormat f = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US);
                // Non-lenient parsing rejects impossible values such as month 13 or hour 25,
                // returning null rather than rolling them over into a later date.
                f.setLenient(false);
                java.util.Date d = f.parse(combined);
                return d != null ? d.getTime() : null;
            } catch (Exception ignored) { }
        }
        return null;
    }

    /**
     * Parse EXIF date string to milliseconds since epoch.
     * EXIF dates are in format: "yyyy:MM:dd HH:mm:ss" (e.g., "2024:01:02 15:30:45")
     */
    public static Long parseExifDate(String pExifDateString) {
        try {
            // EXIF dates are always in "yyyy:MM:dd HH:mm:ss" format, so use US locale for reliable parsing
            java.text.DateFormat formatter = new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss", java.util.Locale.US);
            // EXIF strings carry no zone, so the value is read in the device's default time zone.
            // A null, empty or malformed string makes parse throw, and that ends in null.
            formatter.setLenient(false);
            java.util.Date date = formatter.parse(pExifDateString);
            return date != null ? date.getTime() : null;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Parse date string from MediaMetadataRetriever to milliseconds since epoch.
     * Typical MediaMetadataRetriever date formats:
     *  - "yyyyMMdd'T'HHmmss.SSS'Z'" (ISO8601 with timezone)
     *  - "yyyyMMdd'T'HHmmss.SSS"
     *  - "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
     *  - "yyyy-MM-dd HH:mm:ss"
     *  - And various other ISO8601-like formats
     */
    public static Long parseDateString(String pDateString) {
        if (pDateString == null) return null;
        pDateString = pDateString.trim();
        if (pDateString.isEmpty()) return null;
        
        // Try common date formats
        String[] formats = {
            "yyyyMMdd'T'HHmmss.SSS'Z'",       // ISO8601 with milliseconds and Z (UTC)
            "yyyyMMdd'T'HHmmss'Z'",           // ISO8601 with Z (UTC)
            "yyyyMMdd'T'HHmmss.SSSZ",         // ISO8601 with timezone offset
            "yyyyMMdd'T'HHmmssZ",             // ISO8601 with timezone offset
            "yyyyMMdd'T'HHmmss.SSS",          // ISO8601 with milliseconds
            "yyyyMMdd'T'HHmmss",              // ISO8601 basic
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",   // ISO8601 with dashes and Z
            "yyyy-MM-dd'T'HH:mm:ss'Z'",       // ISO8601 with dashes and Z
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",     // ISO8601 with dashes and timezone
            "yyyy-MM-dd'T'HH:mm:ssZ",         // ISO8601 with dashes and timezone
            "yyyy-MM-dd'T'HH:mm:ss.SSS",      // ISO8601 with dashes
            "yyyy-MM-dd'T'HH:mm:ss",          // ISO8601 with dashes
            "yyyy-MM-dd HH:mm:ss",            // Common format
        };
        
        // SimpleDateFormat.parse(String) stops once the pattern is satisfied and ignores any
        // trailing text. Because of that, longer patterns must come before their shorter prefixes.
        // Otherwise "20240102T153045.000Z" would match "yyyyMMdd'T'HHmmss" first, drop the
        // ".000Z", and be read in local time instead of UTC.
        for (String format : formats) {
            try {
                java.text.DateFormat formatter = new java.text.SimpleDateFormat(format, java.util.Locale.US);
                formatter.setLenient(false);
                // Set timezone based on whether format includes 'Z' (UTC)
                if (format.endsWith("'Z'")) {
                    // Only a quoted literal 'Z' needs the UTC zone set here. An unquoted Z parses
                    // the numeric offset itself, and patterns with no zone are read in the
                    // device's default time zone.
                    formatter.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                }
                java.util.Date date = formatter.parse(pDateString);
                if (date != null) return date.getTime();
            } catch (Exception ignored) {
            }
        }
        
        // Fallback: try to extract numeric date components (yyyyMMddHHmmss)
        String digitsOnly = pDateString.replaceAll("[^0-9]", "");
        if (digitsOnly.length() >= 14) {
            try {
                String year = digitsOnly.substring(0, 4);
                String month = digitsOnly.substring(4, 6);
                String day = digitsOnly.substring(6, 8);
                String hour = digitsOnly.substring(8, 10);
                String minute = digitsOnly.substring(10, 12);
                String second = digitsOnly.substring(12, 14);
                String formatted = year + month + day + hour + minute + second;
                java.text.DateFormat formatter = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US);
                formatter.setLenient(false);
                java.util.Date date = formatter.parse(formatted);
                return date != null ? date.getTime() : null;
            } catch (Exception ignored) {
            }
        }
        
        return null;
    }

    public static Cursor queryDisplayNameCursor(Context pContext, Uri pUri) {
        return pContext.getContentResolver().query(
            pUri,
            new String[] { OpenableColumns.DISPLAY_NAME },
            null, null, null );
    }

    /**
     * Copy the file at `pUri` into a temp location and return a MediaResult with complete file info
     * (`null` on error).
     */
    public MediaResult copyToCacheFile(Context pContext, Uri pUri) {
        try (InputStream stream = pContext.getContentResolver().openInputStream(pUri)) {
            // Create temp dir to prevent file-name collisions (since we use original filename)
            String uuid = UUID.randomUUID().toString();
            // A random directory per call lets two picks with the same display name coexist
            // without overwriting each other.
            File tempDir = new File(pContext.getCacheDir(), uuid);
            tempDir.mkdir();

            // Delete the temp dir when the VM exits
            tempDir.deleteOnExit();

            String title = getDisplayName(pContext, pUri);
            final String extension = getFileExtension(pContext, pUri);
            if (title == null) {
                Logger.log("FileUtils", "Cannot get file name for " + pUri);
                title = "image_picker" + (extension == null ? ".jpg" : extension);
            } else {
                if (extension != null) {
                    // The name keeps its base but takes the extension derived from the Uri. For
                    // example "photo.jpeg" with type image/png becomes "photo.png".
                    title = stripExtension(title) + extension;
                }
            }

            // Only the last path segment is used so the copy stays inside the temp dir
            File file = new File(tempDir, new File(title).getName());
            // The content is copied before any metadata is read, because the EXIF, bitmap and
            // retriever helpers below work on the local file path.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                copyStream(stream, outputStream);
            }

            // Gather complete file information for MediaResult
            String mimeType = null;
            Long size = null;
            Long width = null;
            Long height = null;
            String identifier = null;
            Long identifierType = null;
            Long dateAdded = null;
            Long dateModified = null;
            Double latitude = null;
            Double longitude = null;
            Long duration = null;
            ContentResolver resolver = pContext.getContentResolver();
            mimeType = resolver.getType(pUri);
            size = getFileSize(resolver, pUri);

            // Width/Height: prefer file-based decode, then cloud-friendly fallback when it doesn't work
            int[] dims = getImageDimensionsFromFile(file);
            if (dims == null) dims = getImageDimensionsFromUri(resolver, pUri, mimeType);
            // For videos, try to get dimensions
            if (dims == null && mimeType != null && mimeType.startsWith("video/")) {
                dims = getVideoDimensions(file);
            }
            if (dims != null) {
                width = (long) dims[0];
                height = (long) dims[1];
            }

            // If this asset has a media store or document id, save the id in string format and set
            // the respective `identifier_type` value
            String documentId = getDocumentId(pContext, pUri);
            // Precedence is MediaStore id, then document id, then the Uri string. The first one
            // found decides identifier and identifierType.
            Long mediaStoreId = getMediaStoreId(resolver, pUri);
            if (mediaStoreId != null) {
                identifier = String.valueOf(mediaStoreId);
                identifierType = 1L;
            } else if (documentId != null) {
                identifier = documentId;
                identifierType = 1L;
            } else if (pUri != null) {
                identifier = pUri.toString();
                identifierType = 2L;
            } else {
                identifier = file.getPath();
                identifierType = 0L;
            }

            // Add EXIF date info if possible
            Long dateTakenMillis = null;
            Long dateModifiedMillis = null;
            if (mimeType != null && mimeType.startsWith("image/")) {
                Long[] exifDates = getExifDates(file);
                if (exifDates != null) {
                    // getExifDates returns [dateTaken, dateModified] in milliseconds
                    dateTakenMillis = exifDates[0];
                    dateModifiedMillis = exifDates[1];
                }
            } else if (mimeType != null && mimeType.startsWith("video/")) {
                // Try to extract dates from video metadata
                Long[] videoDates = getVideoDates(file);
                if (videoDates != null) {
                    dateTakenMillis = videoDates[0];
                    dateModifiedMillis = videoDates[1];
                }
            }

            // Fallback: Try to get `date taken` & `date modified` (in that order) from Media table
            if (dateTakenMillis == null || dateModifiedMillis == null) {
                Long[] mediaDates = getMediaDates(pContext, pUri);
                if (mediaDates != null) {
                    if (dateTakenMillis == null) dateTakenMillis = mediaDates[0];
                    if (dateModifiedMillis == null) dateModifiedMillis = mediaDates[1];
                }
            }

            // Try parsing a human-readable date from the file name as another fallback
            if (dateTakenMillis == null || dateModifiedMillis == null) {
                Long fromName = parseDateFromFileName(title);
                if (fromName != null) {
                    if (dateTakenMillis == null) dateTakenMillis = fromName;
                    if (dateModifiedMillis == null) dateModifiedMillis = fromName;
                }
            }

            // Final fallback: if one of the dates is missing, use the other
            if (dateTakenMillis == null && dateModifiedMillis != null) {
                dateTakenMillis = dateModifiedMillis;
            } else if (dateModifiedMillis == null && dateTakenMillis != null) {
                dateModifiedMillis = dateTakenMillis;
            }

            // dateAdded receives the date taken and dateModified the date modified. After the
            // fallbacks above, both are null or both are set.
            dateAdded = dateTakenMillis;
            dateModified = dateModifiedMillis;

            // Extract video duration if it's a video file
            if (mimeType != null && mimeType.startsWith("video/")) {
                duration = getVideoDuration(file);
            }

            // Extract GPS coordinates
            if (mimeType != null && mimeType.startsWith("image/")) {
                // Try file path first, then URI as fallback
                double[] latLong = getLatLongFromFile(file);
                if (latLong == null) {
                    // Fallback: try to read GPS from URI stream
                    try {
                        // A fresh stream is opened because the first one was fully consumed by the
                        // copy. Failure to open it only leaves the coordinates unset.
                        try (InputStream gpsStream = pContext.getContentResolver().openInputStream(pUri)) {
                            if (gpsStream != null) {
                                latLong = getLatLongFromStream(gpsStream);
                            }
                        }
                    } catch (IOException ignored) {
                        // Ignore errors
                    }
                }
                if (latLong != null) {
                    latitude = latLong[0];
                    longitude = latLong[1];
                }
            } else if (mimeType != null && mimeType.startsWith("video/")) {
                // Try to extract GPS from video metadata
                double[] latLong = getVideoLatLong(file);
                if (latLong != null) {
                    latitude = latLong[0];
                    longitude = latLong[1];
                }
            }

            // Construct the MediaResult object
            return new MediaResult.Builder()
                    .setFilePath(file.getPath())
                    .setDisplayName(title)
                    .setIdentifier(identifier)
                    .setIdentifierType(identifierType)
                    .setSize(size)
                    .setWidth(width)
                    .setHeight(height)
                    .setMimeType(mimeType)
                    .setUri(pUri == null ? null : pUri.toString())
                    .setDateModified(dateModified)
                    .setDateAdded(dateAdded)
                    .setDuration(duration)
                    .setLatitude(latitude)
                    .setLongitude(longitude)
                    .build();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Copy the file at `pUri` into a temp location and return file path to the caller (`null` on
     * error).
     */
    public String copyToCachePath(Context pContext, Uri pUri) {
        // Same copy as copyToCacheFile, including the random directory and the renaming, but only
        // the path is returned.
        try (InputStream stream = pContext.getContentResolver().openInputStream(pUri)) {
            // Create temp dir to prevent file-name collisions (since we use original filename)
            String uuid = UUID.randomUUID().toString();
            File tempDir = new File(pContext.getCacheDir(), uuid);
            tempDir.mkdir();

            // Delete the temp dir when the VM exits
            tempDir.deleteOnExit();

            String title = getDisplayName(pContext, pUri);
            final String extension = getFileExtension(pContext, pUri);
            if (title == null) {
                Logger.log("FileUtils", "Cannot get file name for " + pUri);
                title = "image_picker" + (extension == null ? ".jpg" : extension);
            } else {
                if (extension != null) {
                    title = stripExtension(title) + extension;
                }
            }

            // Only the last path segment is used so the copy stays inside the temp dir
            File file = new File(tempDir, new File(title).getName());
            try (OutputStream outputStream = new FileOutputStream(file)) {
                copyStream(stream, outputStream);
            }

            return file.getPath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
