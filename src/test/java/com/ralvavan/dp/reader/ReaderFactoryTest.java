/*
 * Checks that the reader factory, given a folder, reports through its listener either an intent
 * for ReaderActivity that carries the folder path and the integrity values, or an exception when
 * the folder holds no document. start() builds the factory and records whichever callback fires
 * into the two fields. Each test asserts on those fields right after start returns, so it expects
 * the listener to have been called by then.
 */
package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralvavan.dp.reader.engine.IReaderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class ReaderFactoryTest {

    /**
     * Set only by onDocTypeDetermined; it stays null when the factory refuses the folder.
     */
    private Intent _intent;
    private Exception _exception;

    private void start(String folder) {
        IReaderFactory factory = new ReaderFactory(RuntimeEnvironment.getApplication(), new File(folder).getAbsolutePath());
        // The first value comes back as EXTRA_ANDROID_HASH and the second as EXTRA_ISSUE_ID, as
        // the first test checks.
        factory.putExtraIntegrityInfo("hash", "issue");
        factory.start(new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent result) {
                _intent = result;
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
                _exception = e;
            }
        });
    }

    @Test
    public void anIssueFolderOpensInTheReader() {
        start("stubs/server/data/issues/morning-1");
        assertNull(_exception);
        assertEquals(ReaderActivity.class.getName(), _intent.getComponent().getClassName());
        assertEquals(new File("stubs/server/data/issues/morning-1").getAbsolutePath(), _intent.getStringExtra(ReaderActivity.EXTRA_DOCUMENT_PATH));
        assertEquals("issue", _intent.getStringExtra(ReaderActivity.EXTRA_ISSUE_ID));
        assertEquals("hash", _intent.getStringExtra(ReaderActivity.EXTRA_ANDROID_HASH));
    }

    @Test
    public void aFolderWithoutDocumentIsRefused() {
        // The parent data folder holds issue folders but no document of its own, so a
        // FileNotFoundException must arrive and no intent.
        start("stubs/server/data");
        assertNull(_intent);
        assertTrue(_exception instanceof FileNotFoundException);
    }
}
