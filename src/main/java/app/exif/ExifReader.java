/*
 * Opens EXIF data from a file path or an input stream; both constructors hand straight to
 * ExifInterface and pass on its IOException.
 */
package app.exif;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads EXIF attributes of a JPEG or other image file, through Android's ExifInterface.
 */
public class ExifReader extends ExifInterface {

    public ExifReader(String pPath) throws IOException {
        super(pPath);
    }

    public ExifReader(InputStream pStream) throws IOException {
        super(pStream);
    }
}
