package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ralvavan.dp.reader.engine.ReaderView;

import org.apache.commons.io.FileUtils;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Opens a copy of the sample issue morning-1 in the reader, and waits on it.
 */
public class ReaderUiSupport {

    public static ReaderActivity open(TemporaryFolder tmp, String... glasspaneBars) throws Exception {
        File folder = tmp.newFolder();
        FileUtils.copyDirectory(new File("stubs/server/data/issues/morning-1"), folder);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class);
        intent.putExtra(ReaderActivity.EXTRA_DOCUMENT_PATH, folder.getPath()).putExtra(ReaderActivity.EXTRA_ISSUE_ID, "morning-1");
        if (glasspaneBars.length > 0) {
            intent.putExtra(ReaderActivity.EXTRA_OPTION_GLASSPANE_BARS, glasspaneBars);
        }
        final ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return readerView(activity) != null && activity.getCurrentLayoutContainer() != null;
            }
        });
        idle(300);
        return activity;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(condition.call());
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    public static ReaderView readerView(Activity activity) {
        return ReaderActivityTest.readerView(activity);
    }

    public static <T> T find(View view, Class<T> type) {
        return ReaderActivityTest.find(view, type);
    }

    public static void assertAt(ReaderView readerView, int article, int page) {
        assertEquals(article + "/" + page, readerView.getCurrentArticleIndex() + "/" + readerView.getCurrentPageIndex());
    }

    /**
     * Starts the activity that the given one started last.
     */
    public static <A extends Activity> A next(Activity from, Class<A> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
