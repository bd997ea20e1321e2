package com.ralronia.googleimmediateinappupdaterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dratetec.lastHeroes.stubs.ShadowAppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayUpdaterClassTest {

    private final GooglePlayUpdaterClass updater = GooglePlayUpdaterClass.getInstance();
    private FakeAppUpdateManager store;

    @Before
    public void newStore() {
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

    private static boolean logged(String start) {
        return ShadowLog.getLogsForTag("PLEEBIE JEEBIES UPDATER").stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.startsWith(start));
    }

    @Test
    public void immediateUpdateStartsTheStoresFlowWhenOneIsOffered() {
        store.setUpdateAvailable(27);
        updater.getImmediateUpdate(activity());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updater.getUpdateFoundStatus());
        assertTrue(store.isImmediateFlowVisible());
    }

    @Test
    public void noUpdateLeavesTheStatusFalseAndLogsIt() {
        updater.getImmediateUpdate(activity());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(updater.getUpdateFoundStatus());
        assertFalse(store.isImmediateFlowVisible());
        assertTrue(logged("No Update Available"));
    }

    @Test
    public void switchedOffMessagesAreNotLogged() {
        updater.enableLogCatMessages(false);
        try {
            updater.getImmediateUpdate(activity());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            updater.enableLogCatMessages(true);
        }
        assertFalse(logged("No Update Available"));
    }

    @Test
    public void stalenessAndPriorityComeFromTheStoreOnlyWhenAnUpdateIsAvailable() {
        assertEquals(Integer.valueOf(-1), updater.getStalenessDays(store.getAppUpdateInfo().getResult()));
        assertEquals(-1, updater.getPriority(store.getAppUpdateInfo().getResult()));
        store.setUpdateAvailable(27);
        store.setClientVersionStalenessDays(3);
        store.setUpdatePriority(4);
        AppUpdateInfo info = store.getAppUpdateInfo().getResult();
        assertEquals(Integer.valueOf(3), updater.getStalenessDays(info));
        assertEquals(4, updater.getPriority(info));
    }
}
