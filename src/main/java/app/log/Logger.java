/*
 * Sends a tagged message to Android's debug log through Log.d.
 */
package app.log;

import android.util.Log;

public class Logger {

    public static void log(String pTag, String pMessage) {
        Log.d(pTag, pMessage);
    }
}
