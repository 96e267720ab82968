/*
 * Shared Robolectric helpers for the reader tests. open copies the sample issue into a temporary
 * folder, launches ReaderActivity on it and waits until its view and layout container exist.
 * waitFor polls a condition, and drag, assertAt and next drive or check activities; readerView and
 * find hand off to ReaderActivityTest. Each wait both sleeps and advances the main looper, so
 * results posted to the main thread from background threads get to run.
 */
package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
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
        // Each call copies the stub into a fresh folder, so every opening works on its own copy
        // instead of the stub directory.
        File folder = tmp.newFolder();
        FileUtils.copyDirectory(new File("stubs/server/data/issues/morning-1"), folder);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class);
        intent.putExtra(ReaderActivity.EXTRA_DOCUMENT_PATH, folder.getPath()).putExtra(ReaderActivity.EXTRA_ISSUE_ID, "morning-1");
        // The bar extra is sent only when names are given; open(_tmp) alone starts the reader
        // without it.
        if (glasspaneBars.length > 0) {
            intent.putExtra(ReaderActivity.EXTRA_OPTION_GLASSPANE_BARS, glasspaneBars);
        }
        // setup() drives the activity through create, start and resume, so it is on screen when
        // the wait begins.
        final ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return readerView(activity) != null && activity.getCurrentLayoutContainer() != null;
            }
        });
        // Extra looper time for work posted once the view and layout exist.
        idle(300);
        return activity;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 10 ms sleep plus 10 ms of looper time, about 5 s. The final assert
        // checks the condition again, so a timeout fails the test instead of returning quietly.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(condition.call());
    }

    public static void idle(long millis) {
        // Runs the main-looper tasks that come due within the given time, moving the looper clock
        // forward by it.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * A finger moved by (dx, dy) from (x, y) of the window, in ten steps.
     */
    public static void drag(Activity activity, float x, float y, float dx, float dy) {
        // Events go to the decor view, so they reach whichever view lies under the coordinates, as
        // a real touch would.
        View root = activity.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Step i moves i tenths of the way at 10 ms intervals: with dy = -150, step 1 is at y
            // - 15 and step 10 is at y - 150.
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        // The up arrives at the end point 110 ms after the down, 10 ms after the last move.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(10);
    }

    public static ReaderView readerView(Activity activity) {
        return ReaderActivityTest.readerView(activity);
    }

    public static <T> T find(View view, Class<T> type) {
        return ReaderActivityTest.find(view, type);
    }

    public static void assertAt(ReaderView readerView, int article, int page) {
        // Comparing one "article/page" string shows both indices on failure, for example expected
        // "1/1" but was "0/1".
        assertEquals(article + "/" + page, readerView.getCurrentArticleIndex() + "/" + readerView.getCurrentPageIndex());
    }

    /**
     * Starts the activity that the given one started last.
     */
    public static <A extends Activity> A next(Activity from, Class<A> type) {
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // taken once. The class check fails the test if a different activity was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
