/*
 * Tests the GooglePlayUpdaterClass singleton against a new fake store for each test, which the
 * shadow factory hands to the updater. Each test sets up the store, calls the updater with a
 * one-view activity, and runs the main looper so the store's answers arrive. It then checks the
 * store's visible flows, the updater's found status, or its debug log. The updater instance is
 * shared by every test, so any setting a test changes must be put back.
 */
package com.ralronia.googleimmediateinappupdaterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.R;

import com.dratetec.lastHeroes.stubs.ShadowAppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayUpdaterClassTest {

    /**
     * getInstance gives the same object to every test, so state kept inside it carries over from
     * one test to the next.
     */
    private final GooglePlayUpdaterClass updater = GooglePlayUpdaterClass.getInstance();
    private FakeAppUpdateManager store;

    @Before
    public void newStore() {
        // reset must come before store(); otherwise store() would return the previous test's fake,
        // with any version it was given still offered.
        ShadowAppUpdateManagerFactory.reset();
        store = ShadowAppUpdateManagerFactory.store();
    }

    /** An activity as the Unity player has it: one focused view. */
    private static Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new TextView(activity);
        activity.setContentView(view);
        shadowOf(activity).setCurrentFocus(view);
        return activity;
    }

    /** Runs the main looper, animations included, as the player's frames would. */
    private static void settle() {
        // idleFor moves the clock forward one second, so delayed tasks such as snackbar animations
        // run too, not only the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static boolean logged(String start) {
        // Only DEBUG entries under this tag count, and a prefix match lets the message go on with
        // any further text.
        return ShadowLog.getLogsForTag("PLEEBIE JEEBIES UPDATER").stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.startsWith(start));
    }

    @Test
    public void immediateUpdateStartsTheStoresFlowWhenOneIsOffered() {
        store.setUpdateAvailable(27);
        updater.getImmediateUpdate(activity());
        settle();
        assertTrue(updater.getUpdateFoundStatus());
        assertTrue(store.isImmediateFlowVisible());
    }

    @Test
    public void noUpdateLeavesTheStatusFalseAndLogsIt() {
        updater.getImmediateUpdate(activity());
        settle();
        assertFalse(updater.getUpdateFoundStatus());
        assertFalse(store.isImmediateFlowVisible());
        assertTrue(logged("No Update Available"));
    }

    @Test
    public void switchedOffMessagesAreNotLogged() {
        updater.enableLogCatMessages(false);
        try {
            updater.getImmediateUpdate(activity());
            settle();
        } finally {
            // Switching logging back on in finally keeps a failed test from leaving the shared
            // updater silent for the tests after it.
            updater.enableLogCatMessages(true);
        }
        assertFalse(logged("No Update Available"));
    }

    @Test
    public void stalenessAndPriorityComeFromTheStoreOnlyWhenAnUpdateIsAvailable() {
        // The fake starts with no update available, and for that info both methods give -1 rather
        // than the store's values.
        assertEquals(Integer.valueOf(-1), updater.getStalenessDays(store.getAppUpdateInfo().getResult()));
        assertEquals(-1, updater.getPriority(store.getAppUpdateInfo().getResult()));
        store.setUpdateAvailable(27);
        store.setClientVersionStalenessDays(3);
        store.setUpdatePriority(4);
        AppUpdateInfo info = store.getAppUpdateInfo().getResult();
        assertEquals(Integer.valueOf(3), updater.getStalenessDays(info));
        assertEquals(4, updater.getPriority(info));
    }

    @Test
    public void flexibleUpdatePromptsARestartOnceDownloadedAndRestartInstalls() {
        store.setUpdateAvailable(27);
        Activity activity = activity();
        updater.getFlexibleUpdate(activity);
        settle();
        assertTrue(store.isConfirmationDialogVisible());
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        settle();
        TextView text = activity.findViewById(R.id.snackbar_text);
        TextView action = activity.findViewById(R.id.snackbar_action);
        // The prompt's message and action label are checked verbatim, so any change to the wording
        // must be made here too.
        assertEquals("An update has just been downloaded.", text.getText().toString());
        assertEquals("RESTART", action.getText().toString());
        action.performClick();
        settle();
        assertTrue(store.isInstallSplashScreenVisible());
    }

    @Test
    public void noFlexibleUpdateShowsNoDialog() {
        updater.getFlexibleUpdate(activity());
        settle();
        assertFalse(store.isConfirmationDialogVisible());
        assertTrue(logged("No Allowed Update Available"));
    }

    @Test
    public void resumeAfterAFinishedDownloadPutsUpThePromptWithNoFocusedView() {
        store.setUpdateAvailable(27);
        updater.getFlexibleUpdate(activity());
        settle();
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        settle();
        // At onResume the window has no focused view yet.
        Activity resumed = Robolectric.buildActivity(Activity.class).setup().get();
        updater.OnResume(resumed);
        // The new prompt queues behind the one on show; a collection meanwhile must not lose it.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            System.gc();
        }
        // settle then runs the delayed animation tasks that the single-task loop stopped short of.
        settle();
        assertNotNull(resumed.findViewById(R.id.snackbar_text));
    }
}
