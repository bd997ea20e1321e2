package com.dratetec.lastHeroes.stubs;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play Store's in-app update service, which can't be had here. A Robolectric
 * shadow: create(context) hands out Play Core's own FakeAppUpdateManager, one store per run. It
 * answers "no update" until store() is told otherwise; reset() gives the next test a new store.
 */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {

    private static FakeAppUpdateManager store;

    /** The store of this run; set it up before the activity asks. */
    public static FakeAppUpdateManager store() {
        if (store == null) {
            store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        }
        return store;
    }

    /**
     * Ignores the context and returns the one shared fake, unlike Play Core, whose create returns
     * a manager backed by the Play Store.
     */
    @Implementation
    protected static AppUpdateManager create(Context context) {
        return store();
    }

    public static void reset() {
        store = null;
    }
}
