/*
 * Serves a Flutter method channel that exports files into the shared Downloads collection through
 * MediaStore and reports what is already exported there. onAttachedToEngine must run first: it
 * stores the application context in a static field that every resolver-based method reads. Each
 * call names a file by a path under an app folder; splitRelativePath and buildRelativePath turn it
 * into a MediaStore relative path plus display name, and the queries match only rows whose pending
 * flag is 0. A copy inserts a pending row, streams the source into it and then clears the flag,
 * deleting the row if writing or clearing throws an exception.
 */
package app.mediastore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MediaStoreExportHandler implements MethodChannel.MethodCallHandler {
    /**
     * Shared instance; it keeps no per-call state, so one handler serves every call.
     */
    public static final MediaStoreExportHandler INSTANCE = new MediaStoreExportHandler();
    /**
     * Null until onAttachedToEngine sets it; the methods that need a ContentResolver throw
     * UninitializedPropertyAccessException while it is null.
     */
    public static Context appContext;

    /**
     * Dispatches on the method name. Missing string arguments become "", so a call without
     * arguments still reaches the helpers. Errors from three of the branches are reported as
     * "query_failed" or "copy_failed" with the exception message; resolveExport has no catch, so
     * an exception there leaves onMethodCall.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "resolveExport":
                    {
                        String appFolderName = call.argument("appFolderName");
                        if (appFolderName == null) {
                            appFolderName = "";
                        }

                        // Replies with the map from resolveExportPaths, whose keys the Dart side
                        // reads.
                        result.success(this.resolveExportPaths(appFolderName));
                        return;
                    }
                case "exportFileLengthIfExists":
                    try {
                        String relativePath = call.argument("relativePathUnderAppFolder");
                        if (relativePath == null) {
                            relativePath = "";
                        }

                        String appFolderName = call.argument("appFolderName");
                        if (appFolderName == null) {
                            appFolderName = "";
                        }

                        // Replies with the stored size, or null when no finished entry matches.
                        result.success(this.getExportFileLength(relativePath, appFolderName));
                        return;
                    } catch (Exception e) {
                        result.error("query_failed", e.getMessage(), null);
                        return;
                    }
                case "copyExportFile":
                    try {
                        String sourcePath = call.argument("sourcePath");
                        if (sourcePath == null) {
                            sourcePath = "";
                        }

                        String relativePath = call.argument("relativePathUnderAppFolder");
                        if (relativePath == null) {
                            relativePath = "";
                        }

                        String appFolderName = call.argument("appFolderName");
                        if (appFolderName == null) {
                            appFolderName = "";
                        }

                        Number expectedBytes = call.argument("expectedBytesForSkip");
                        if (expectedBytes == null) {
                            // -1 makes existsWithSize return false straight away, so without this
                            // argument the copy always runs and never skips.
                            expectedBytes = -1;
                        }

                        // Runs on the calling thread, and success is sent only after the pending
                        // flag is cleared.
                        this.copyToDownloads(sourcePath, relativePath, appFolderName, expectedBytes.longValue());
                        result.success(null);
                        return;
                    } catch (Exception e) {
                        result.error("copy_failed", e.getMessage(), null);
                        return;
                    }
                case "exportFileExistsWithSize":
                    try {
                        String relativePath = call.argument("relativePathUnderAppFolder");
                        if (relativePath == null) {
                            relativePath = "";
                        }

                        String appFolderName = call.argument("appFolderName");
                        if (appFolderName == null) {
                            appFolderName = "";
                        }

                        Number expectedBytes = call.argument("expectedBytes");
                        if (expectedBytes == null) {
                            // With a default of 0, only an entry of zero bytes counts as present.
                            expectedBytes = 0;
                        }

                        boolean exists = this.existsWithSize(relativePath, appFolderName, expectedBytes.longValue());
                        result.success(exists);
                        return;
                    } catch (Exception e) {
                        result.error("query_failed", e.getMessage(), null);
                        return;
                    }
                default:
                    break;
            }
        }
        // Reached for a null method name and, through the default break, for any unknown name.
        result.notImplemented();
    }

    /**
     * Builds the relative_path value that inserts and queries compare by equality, so both must go
     * through this method. Backslashes become '/', trailing slashes are trimmed and exactly one
     * '/' is appended: appFolder "MyApp" with subPath "a\\b/" gives DIRECTORY_DOWNLOADS +
     * "/MyApp/a/b/", and an empty subPath gives DIRECTORY_DOWNLOADS + "/MyApp/".
     */
    public final String buildRelativePath(String appFolder, String subPath) {
        String base = Environment.DIRECTORY_DOWNLOADS + '/' + appFolder;
        String relativePath;
        if (subPath.length() == 0) {
            relativePath = base + '/';
        } else {
            String normalizedSubPath = StringsKt.trimEnd(StringsKt.replace(subPath, '\\', '/', false), '/') + '/';
            relativePath = base + '/' + normalizedSubPath;
        }

        return relativePath;
    }

    /**
     * Creates the app folder in the public Downloads directory even on API 29 and above, and
     * ignores the result of mkdirs. useMediaStore is true from API 29 (Q) onward. spaceCheckPath
     * then falls back from the app's external files directory to external storage and finally to
     * the app folder. legacyRootPath is null whenever MediaStore is used, so the caller gets a
     * direct path only on older releases.
     */
    public final Map<String, Object> resolveExportPaths(String appFolderName) {
        File legacyRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File appFolder = new File(legacyRoot, appFolderName);
        if (!appFolder.exists()) {
            appFolder.mkdirs();
        }

        // Only true on API 29 and above, the releases where MediaStore.Downloads exists.
        boolean useMediaStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        String spaceCheckPath;
        if (useMediaStore) {
            Context context = appContext;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("appContext");
            }

            File externalFilesDir = context.getExternalFilesDir(null);
            spaceCheckPath = externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null;
            if (spaceCheckPath == null) {
                File externalStorage = Environment.getExternalStorageDirectory();
                spaceCheckPath = externalStorage != null ? externalStorage.getAbsolutePath() : null;
                if (spaceCheckPath == null) {
                    spaceCheckPath = appFolder.getAbsolutePath();
                }
            }
        } else {
            spaceCheckPath = appFolder.getAbsolutePath();
        }

        Pair[] entries = new Pair[]{TuplesKt.to("useMediaStore", useMediaStore), TuplesKt.to("legacyRootPath", useMediaStore ? null : appFolder.getAbsolutePath()), TuplesKt.to("spaceCheckPath", spaceCheckPath), TuplesKt.to("appFolderName", appFolderName)};
        return (Map) MapsKt.mapOf(entries);
    }

    /**
     * Order: check the source exists, skip when a finished entry of the expected size already
     * exists, insert a pending row, copy the bytes, then publish. A negative expectedBytesForSkip
     * disables the skip.
     */
    public final void copyToDownloads(String sourcePath, String relativePathUnderAppFolder, String appFolderName, long expectedBytesForSkip) throws IOException {
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            throw new IOException("Source missing: " + sourcePath);
        } else if (this.existsWithSize(relativePathUnderAppFolder, appFolderName, expectedBytesForSkip)) {
            return;
        } else {
            Pair<String, String> parts = this.splitRelativePath(relativePathUnderAppFolder);
            String parentSubPath = parts.component1();
            String fileDisplayName = parts.component2();
            String exportFolder = this.buildRelativePath(appFolderName, parentSubPath);
            String mime = this.mimeTypeFor(fileDisplayName);
            Context context = appContext;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("appContext");
            }

            ContentResolver resolver = context.getContentResolver();
            ContentValues initialValues = new ContentValues();
            initialValues.put("_display_name", fileDisplayName);
            initialValues.put("mime_type", mime);
            initialValues.put("relative_path", exportFolder);
            // A pending row is left out of this class's queries, whose selection requires
            // is_pending = 0, so a half-written copy is never reported as existing.
            initialValues.put("is_pending", 1);
            Uri collectionUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            // A null Uri is turned into an IOException before the try, so no cleanup is attempted
            // for a row that was never created.
            Uri entryUri = resolver.insert(collectionUri, initialValues);
            if (entryUri == null) {
                throw new IOException("MediaStore insert failed for " + fileDisplayName);
            } else {
                try {
                    OutputStream outputStream = resolver.openOutputStream(entryUri);
                    if (outputStream == null) {
                        throw new IOException("openOutputStream failed");
                    }

                    Throwable outputError = null;

                    try {
                        FileInputStream inputStream = new FileInputStream(sourceFile);
                        Throwable inputError = null;

                        try {
                            // Copies in 64 KiB chunks; read returns -1 at end of file, which ends
                            // the loop.
                            byte[] buf = new byte[65536];

                            int n;
                            while ((n = inputStream.read(buf)) > 0) {
                                outputStream.write(buf, 0, n);
                            }
                        } catch (Throwable t) {
                            inputError = t;
                            throw t;
                        } finally {
                            // Closes the input and, if the copy failed, attaches any close failure
                            // to that error instead of hiding it.
                            CloseableKt.closeFinally(inputStream, inputError);
                        }
                    } catch (Throwable t) {
                        outputError = t;
                        throw t;
                    } finally {
                        // Closing the output here, before clearPendingFlag, finishes the written
                        // content before the entry is published.
                        CloseableKt.closeFinally(outputStream, outputError);
                    }

                    // Publishes the entry; if this update throws, the catch below deletes the row,
                    // so no copied but still pending entry is left behind.
                    this.clearPendingFlag(resolver, entryUri);
                } catch (Exception e) {
                    // Remove the half-written entry before passing the failure on.
                    try {
                        resolver.delete(entryUri, null, null);
                    } catch (Exception ignored) {
                    }

                    // Rethrows the original failure; an error from the delete is swallowed so it
                    // cannot replace it.
                    throw e;
                }
            }
        }
    }

    /**
     * Sets is_pending to 0 so the row matches the queries in existsWithSize and
     * getExportFileLength; the count of updated rows is ignored.
     */
    public final void clearPendingFlag(ContentResolver resolver, Uri entryUri) {
        ContentValues values = new ContentValues();
        values.put("is_pending", 0);
        resolver.update(entryUri, values, null, null);
    }

    /**
     * A negative expectedBytes means "do not check" and gives false without a query. Otherwise
     * every finished row with this path and name is scanned, since several may match, and the
     * first whose _size equals expectedBytes gives true; for 1024, rows of 900 and 1024 bytes give
     * true. A null cursor counts as not found.
     */
    public final boolean existsWithSize(String relativePathUnderAppFolder, String appFolderName, long expectedBytes) {
        if (expectedBytes < 0L) {
            return false;
        } else {
            Pair<String, String> parts = this.splitRelativePath(relativePathUnderAppFolder);
            String parentSubPath = parts.component1();
            String fileDisplayName = parts.component2();
            String relativePath = this.buildRelativePath(appFolderName, parentSubPath);
            Context context = appContext;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("appContext");
            }

            ContentResolver resolver = context.getContentResolver();
            String[] projection = new String[]{"_size"};
            String selection = "relative_path = ? AND _display_name = ? AND is_pending = 0";
            String[] selectionArgs = new String[]{relativePath, fileDisplayName};
            Cursor cursor = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            boolean found;
            if (cursor != null) {
                Throwable cursorError = null;

                try {
                    // Throws if the provider returns no _size column, and the finally block still
                    // closes the cursor.
                    int sizeColumn = cursor.getColumnIndexOrThrow("_size");

                    while (true) {
                        if (!cursor.moveToNext()) {
                            found = false;
                            break;
                        }
                        if (cursor.getLong(sizeColumn) == expectedBytes) {
                            found = true;
                            break;
                        }
                    }
                } catch (Throwable t) {
                    cursorError = t;
                    throw t;
                } finally {
                    // Closes the cursor on both paths, adding any close failure to the error as
                    // suppressed when the scan threw.
                    CloseableKt.closeFinally(cursor, cursorError);
                }

                return found;
            } else {
                return false;
            }
        }
    }

    /**
     * Uses the same lookup as existsWithSize but returns the size of the first matching row only,
     * whatever the order, and null when the cursor is null or has no rows.
     */
    public final Long getExportFileLength(String relativePathUnderAppFolder, String appFolderName) {
        Pair<String, String> parts = this.splitRelativePath(relativePathUnderAppFolder);
        String parentSubPath = parts.component1();
        String fileDisplayName = parts.component2();
        String relativePath = this.buildRelativePath(appFolderName, parentSubPath);
        Context context = appContext;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appContext");
        }

        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{"_size"};
        String selection = "relative_path = ? AND _display_name = ? AND is_pending = 0";
        String[] selectionArgs = new String[]{relativePath, fileDisplayName};
        Cursor cursor = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        Long length;
        if (cursor != null) {
            Throwable cursorError = null;

            try {
                int sizeColumn = cursor.getColumnIndexOrThrow("_size");
                length = cursor.moveToFirst() ? cursor.getLong(sizeColumn) : null;
            } catch (Throwable t) {
                cursorError = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(cursor, cursorError);
            }

            return length;
        } else {
            return null;
        }
    }

    public final Pair<String, String> splitRelativePath(String relativePathUnderAppFolder) {
        // Splits at the last '/': "2024/01/x.jpg" gives ("2024/01", "x.jpg"), and a path without
        // '/' gives ("", whole path).
        int i = relativePathUnderAppFolder.lastIndexOf('/');
        Pair<String, String> parts;
        if (i < 0) {
            parts = new Pair<>("", relativePathUnderAppFolder);
        } else {
            // A trailing '/' leaves an empty file name: "a/" gives ("a", "").
            String parentSubPath = relativePathUnderAppFolder.substring(0, i);
            String fileName = relativePathUnderAppFolder.substring(i + 1);
            parts = new Pair<>(parentSubPath, fileName);
        }

        return parts;
    }

    /**
     * Picks the MIME type sent with the MediaStore insert from the extension alone. Lowercasing
     * with Locale.ROOT makes "PHOTO.JPG" match ".jpg" whatever the device locale. Both ".heic" and
     * ".heif" map to image/heic, and an unknown extension or no extension gives
     * application/octet-stream.
     */
    public final String mimeTypeFor(String fileName) {
        String nameLower = fileName.toLowerCase(Locale.ROOT);
        String mime;
        if (!StringsKt.endsWith(nameLower, ".jpg", false) && !StringsKt.endsWith(nameLower, ".jpeg", false)) {
            if (StringsKt.endsWith(nameLower, ".png", false)) {
                mime = "image/png";
            } else if (StringsKt.endsWith(nameLower, ".gif", false)) {
                mime = "image/gif";
            } else if (StringsKt.endsWith(nameLower, ".webp", false)) {
                mime = "image/webp";
            } else if (StringsKt.endsWith(nameLower, ".heic", false)
                    || StringsKt.endsWith(nameLower, ".heif", false)) {
                mime = "image/heic";
            } else if (StringsKt.endsWith(nameLower, ".bmp", false)) {
                mime = "image/bmp";
            } else if (StringsKt.endsWith(nameLower, ".tif", false)
                    || StringsKt.endsWith(nameLower, ".tiff", false)) {
                mime = "image/tiff";
            } else if (StringsKt.endsWith(nameLower, ".mp4", false)) {
                mime = "video/mp4";
            } else if (StringsKt.endsWith(nameLower, ".mov", false)) {
                mime = "video/quicktime";
            } else if (StringsKt.endsWith(nameLower, ".m4v", false)) {
                mime = "video/x-m4v";
            } else if (StringsKt.endsWith(nameLower, ".avi", false)) {
                mime = "video/x-msvideo";
            } else if (StringsKt.endsWith(nameLower, ".mkv", false)) {
                mime = "video/x-matroska";
            } else if (StringsKt.endsWith(nameLower, ".webm", false)) {
                mime = "video/webm";
            } else {
                mime = "application/octet-stream";
            }

            return mime;
        } else {
            mime = "image/jpeg";
            return mime;
        }
    }

    /**
     * Stores the application context, not the passed context, in the static field, then registers
     * this instance on the "android_media_export" channel. A second call replaces the stored
     * context and sets this handler on a new channel with the same name.
     */
    public final void onAttachedToEngine(BinaryMessenger messenger, Context context) {
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        Intrinsics.checkNotNullParameter(context, "context");
        appContext = context.getApplicationContext();
        MethodChannel channel = new MethodChannel(messenger, "android_media_export");
        channel.setMethodCallHandler(this);
    }
}
