package com.ralvavan.dp.reader;

import android.content.Context;
import android.content.Intent;

import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;

/**
 * Runs after an issue's download: checks that the downloaded folder holds a document the reader
 * opens, and fails the download's chain otherwise.
 */
public class ReaderFactoryTask extends Task<Void, Void, Intent> {

    private ReaderFactory _readerFactory;

    public ReaderFactoryTask(Context context, String documentPath, String hash, String issueId, TaskInfo taskInfo) {
        super(context, taskInfo);
        _readerFactory = new ReaderFactory(context, documentPath);
        _readerFactory.putExtraIntegrityInfo(hash, issueId);
    }

    @Override
    protected Intent doInBackground(Void... params) throws Exception {
        return _readerFactory.resolveDocType();
    }
}
