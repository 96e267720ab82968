package com.ralvavan.dp.reader.persistance;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.utils.crypto.MD5;

/**
 * The reader's store for the open document: private preferences named after the MD5 of the
 * document's path.
 */
public class Persistor {

    private static Persistor sInstance;

    private Context _context;
    private SharedPreferences _preferences;

    private Persistor(Context context) {
        _context = context;
    }

    public static synchronized Persistor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Persistor(context.getApplicationContext());
        }
        return sInstance;
    }

    public void initialize(String documentPath) {
        _preferences = _context.getSharedPreferences("reader_" + MD5.getHashString(String.valueOf(documentPath)), Context.MODE_PRIVATE);
    }

    /**
     * @return the preferences of the document given to the last initialize.
     */
    public SharedPreferences getPreferences() {
        return _preferences;
    }
}
