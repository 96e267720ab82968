/*
 * Tests the full-text index and the search screen on copies of the sample issue. It covers
 * indexing a reader's document, searching as text is typed and jumping to the found page,
 * re-indexing without duplicate rows, requests made before the service is bound, and folders that
 * hold no document. Tests poll a DocumentsIndexManager built on the same context until background
 * indexing shows results. setUp releases the singleton client so no test inherits an earlier
 * test's binding.
 */
package com.ralvavan.dp.reader.engine.search;

import static com.ralvavan.dp.reader.ReaderUiSupport.assertAt;
import static com.ralvavan.dp.reader.ReaderUiSupport.find;
import static com.ralvavan.dp.reader.ReaderUiSupport.idle;
import static com.ralvavan.dp.reader.ReaderUiSupport.readerView;
import static com.ralvavan.dp.reader.ReaderUiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderUiSupport;
import com.ralvavan.dp.reader.services.search.DocumentsIndexMangerClient;
import com.ralvavan.utils.crypto.MD5;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private SearchActivity _search;

    @Before
    public void setUp() {
        // The client outlives a test, bound to the service of an earlier one; on a device an unbind doesn't disconnect.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // The client is a singleton per application, so releasing it drops whatever the previous
        // test left behind.
        DocumentsIndexMangerClient.getInstance(RuntimeEnvironment.getApplication()).release();
    }

    private void type(String text, final int results) throws Exception {
        // Setting the field's text starts the query; the wait returns only once the adapter holds
        // exactly the expected number of results.
        find(_search.getWindow().getDecorView(), EditText.class).setText(text);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return _search._listView.getAdapter() != null && _search._listView.getAdapter().getCount() == results;
            }
        });
    }

    private static void waitUntilIndexed(final ReaderActivity reader, final DocumentsIndexManager index) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // "city" is a word of the sample issue, so any match for it means rows for this
                // document have been written.
                return !index.find(reader.getDocumentPath(), "city").isEmpty();
            }
        });
    }

    @Test
    public void theIndexedIssueFindsAWordAndJumpsToItsPageButNotAnAbsentWord() throws Exception {
        final ReaderActivity reader = ReaderUiSupport.open(_tmp);
        final DocumentsIndexManager index = new DocumentsIndexManager(reader);
        waitUntilIndexed(reader, index);
        // Moves to article 1 first, so the later jump to the result in article 0 can be seen.
        readerView(reader).goToPageInArticle(1, 0);
        idle(400);

        reader.onSearchRequested();
        _search = ReaderUiSupport.next(reader, SearchActivity.class);
        // "zebra" must find nothing, while the prefix "Cit" must find one result, in article 0.
        type("zebra", 0);
        type("Cit", 1);
        SearchResult result = (SearchResult) _search._listView.getAdapter().getItem(0);
        assertEquals(0, result.articleIndex);
        _search._listView.performItemClick(null, 0, 0);
        idle(400);
        assertAt(readerView(reader), 0, 0);
    }

    @Test
    public void indexingAgainAfterAFailedPassAddsNoSecondRowForAPage() throws Exception {
        final ReaderActivity reader = ReaderUiSupport.open(_tmp);
        final DocumentsIndexManager index = new DocumentsIndexManager(reader);
        // Documents are keyed in the index by the MD5 hash of their path.
        final String docId = MD5.getHashString(reader.getDocumentPath());
        waitUntilIndexed(reader, index);
        int rows = index.find(reader.getDocumentPath(), "city").size();
        // Marking the document as not indexed imitates a pass that stopped early, so createIndex
        // goes over pages that already have rows.
        index.search.updateDocument(docId, null, false);
        index.createIndex(readerView(reader).getAVEDocument());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return index.search.getDocument(docId).isIndexed;
            }
        });
        // An equal row count shows the second pass replaced the rows for each page rather than
        // adding more.
        assertEquals(rows, index.find(reader.getDocumentPath(), "city").size());
    }

    @Test
    public void twoIssuesAskedForBeforeTheServiceIsBoundAreBothIndexed() throws Exception {
        final String[] folders = new String[2];
        for (int i = 0; i < folders.length; i++) {
            folders[i] = _tmp.newFolder().getPath();
            FileUtils.copyDirectory(new File("stubs/server/data/issues/morning-1"), new File(folders[i]));
            // Both requests go to the client immediately, before any binding completes; the test
            // then requires both folders to be indexed, so neither request may be lost.
            DocumentsIndexMangerClient.getInstance(RuntimeEnvironment.getApplication()).createIndex(folders[i]);
        }
        // A separate manager reads the index that the service writes.
        final DocumentsIndexManager index = new DocumentsIndexManager(RuntimeEnvironment.getApplication());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !index.find(folders[0], "city").isEmpty() && !index.find(folders[1], "city").isEmpty();
            }
        });
    }

    @Test
    public void aFolderWithoutADocumentIsLeftUnindexed() throws Exception {
        String folder = _tmp.newFolder().getPath();
        DocumentsIndexMangerClient.getInstance(RuntimeEnvironment.getApplication()).createIndex(folder);
        // With nothing to poll for, the service gets a fixed 10 × (100 ms looper + 50 ms sleep)
        // before the check.
        for (int i = 0; i < 10; i++) {
            idle(100);
            Thread.sleep(50);
        }
        // A null lookup by the folder's hash means the empty folder got no document entry.
        assertNull(new DocumentsIndexManager(RuntimeEnvironment.getApplication()).search.getDocument(MD5.getHashString(folder)));
    }
}
