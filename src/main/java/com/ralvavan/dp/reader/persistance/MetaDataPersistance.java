/*
 * Loads the metadata properties file of a document folder into a map and keeps one shared instance
 * for the folder last asked for. getInstance builds a new instance whenever the path differs from
 * the cached one, so switching documents rereads the file. release drops the instance so that the
 * next call reads the file again.
 */
package com.ralvavan.dp.reader.persistance;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The metadata of the open document, read from the optional {@value #METADATA_FILE_NAME} of its
 * folder (Java properties). Its "Key" entry is the key of a crypted document.
 */
public class MetaDataPersistance {

    public static final String METADATA_FILE_NAME = "metadata.properties";

    private static MetaDataPersistance sInstance;

    private String _documentPath;
    private Map<Object, Object> _data = new HashMap<Object, Object>();

    private MetaDataPersistance(String documentPath) {
        _documentPath = documentPath;
        File file = new File(documentPath, METADATA_FILE_NAME);
        if (file.exists()) {
            Properties properties = new Properties();
            try {
                InputStream is = new FileInputStream(file);
                try {
                    properties.load(is);
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                // A read failure is only printed, so the instance is still built; a missing file
                // likewise leaves the map empty.
                e.printStackTrace();
            }
            _data.putAll(properties);
        }
    }

    public static synchronized MetaDataPersistance getInstance(String documentPath) {
        // String.valueOf turns a null path into "null", so two null paths count as the same folder
        // and no exception is thrown.
        if (sInstance == null || !String.valueOf(documentPath).equals(String.valueOf(sInstance._documentPath))) {
            sInstance = new MetaDataPersistance(documentPath);
        }
        return sInstance;
    }

    public static synchronized void release() {
        sInstance = null;
    }

    /**
     * This is the live map itself, so changes made by callers are seen by every later caller of
     * this instance.
     */
    public Map<Object, Object> getData() {
        return _data;
    }
}
