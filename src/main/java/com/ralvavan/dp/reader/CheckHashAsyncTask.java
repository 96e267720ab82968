/*
 * Runs the hash check on a background thread through AsyncTask and hands the boolean to the
 * listener on the main thread. The caller starts it with execute and supplies the folder path,
 * issue id and stored hash.
 */
package com.ralvavan.dp.reader;

import android.content.Context;
import android.os.AsyncTask;

import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.crypto.MD5;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Checks that the issue folder holds the document it was given for: the stored hash must be
 * MD5(package name + issue id + MD5 of the document file). No stored hash passes.
 */
public class CheckHashAsyncTask extends AsyncTask<Void, Void, Boolean> {

    public interface OnHashCheckedListener {
        void onHashChecked(boolean result);
    }

    private String _packageName;
    private OnHashCheckedListener _listener;
    private String _path;
    private String _issueId;
    private String _hash;

    public CheckHashAsyncTask(Context context, OnHashCheckedListener listener, String path, String issueId, String hash) {
        // Only the package name is read from the context, so the task keeps no reference to it.
        _packageName = context.getPackageName();
        _listener = listener;
        _path = path;
        _issueId = issueId;
        _hash = hash;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (StringUtils.isNullOrEmpty(_hash)) {
            return true;
        }
        try {
            byte[] document = Files.readAllBytes(new File(_path, AVEDocumentController.DOCUMENT_FILE_NAME).toPath());
            // The bytes are decoded as UTF-8 and the text is hashed, not the raw bytes; any
            // invalid UTF-8 sequence becomes a replacement character and so changes the hash.
            String documentHash = MD5.getHashString(new String(document, Charset.forName("UTF-8")));
            // Case is ignored, so a stored hash in either letter case matches.
            return MD5.getHashString(_packageName + _issueId + documentHash).equalsIgnoreCase(_hash);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        _listener.onHashChecked(result);
    }
}
