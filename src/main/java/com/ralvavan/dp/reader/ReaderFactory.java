/*
 * Builds the Intent that opens ReaderActivity on an issue folder, after checking that the folder
 * holds the document file. putExtraIntegrityInfo must be called before start or resolveDocType for
 * the issue id and hash to reach the Intent; otherwise those extras are null. start runs the check
 * on the calling thread and reports to the listener either the Intent or the exception, never
 * both.
 */
package com.ralvavan.dp.reader;

import android.content.Context;
import android.content.Intent;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.parser.AVEDocumentController;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Makes the Intent of the reader for an issue folder: ReaderActivity when the folder holds a
 * document, with the folder, the issue id and the hash it must match.
 */
public class ReaderFactory implements IReaderFactory {

    private Context _context;
    private String _documentPath;
    private String _hash;
    private String _issueId;

    public ReaderFactory(Context context, String documentPath) {
        _context = context;
        _documentPath = documentPath;
    }

    @Override
    public void putExtraIntegrityInfo(String hash, String issueId) {
        _hash = hash;
        _issueId = issueId;
    }

    @Override
    public void start(EventsListener<Intent> listener) {
        Intent intent;
        try {
            intent = resolveDocType();
        } catch (Exception e) {
            listener.onDocTypeDeterminationException(e);
            return;
        }
        listener.onDocTypeDetermined(intent);
    }

    /**
     * @throws FileNotFoundException when the folder holds no document.
     */
    Intent resolveDocType() throws FileNotFoundException {
        // A null path fails here before any File is built. A document entry that is a directory
        // also fails, since isFile is false for it.
        if (_documentPath == null || !new File(_documentPath, AVEDocumentController.DOCUMENT_FILE_NAME).isFile()) {
            throw new FileNotFoundException("No document in " + _documentPath);
        }
        Intent intent = new Intent(_context, ReaderActivity.class);
        intent.putExtra(ReaderActivity.EXTRA_DOCUMENT_PATH, _documentPath);
        intent.putExtra(ReaderActivity.EXTRA_ISSUE_ID, _issueId);
        intent.putExtra(ReaderActivity.EXTRA_ANDROID_HASH, _hash);
        // The glasspane bars and the clipping activity name are added only when the reader
        // constants force them on.
        if (ReaderConstants.FORCE_GLASSPANE) {
            intent.putExtra(ReaderActivity.EXTRA_OPTION_GLASSPANE_BARS, Glasspane.defaultBars);
        }
        if (ReaderConstants.FORCE_CLIP_GESTURE) {
            intent.putExtra(ReaderActivity.EXTRA_OPTION_CLIPPING_ACTIVITY, ClippingToolActivity.class.getName());
        }
        return intent;
    }
}
