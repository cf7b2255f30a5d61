/*
 * Reports whether external storage is writable from the platform's storage state string; comparing
 * from the constant side keeps a null state from throwing.
 */
package com.meldaria.app;

import android.os.Environment;

public class Storage {

    /**
     * @return true when external storage is mounted writable
     */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
