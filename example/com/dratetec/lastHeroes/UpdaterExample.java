/*
 * Runs the updater once against a fake store in a single Robolectric test and prints each stage:
 * whether an update was found, what the store shows, the restart prompt, and whether installing
 * began. PlayerActivity plays the host app. Its onCreate calls ZiUtils.init and then asks
 * GooglePlayUpdaterClass for a flexible or an immediate update, chosen by the "update" property.
 * Its onResume passes the resume on to the updater's OnResume. The test must set up the store
 * before building the activity, because the first request is made inside onCreate.
 */
package com.dratetec.lastHeroes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dratetec.lastHeroes.stubs.ShadowAppUpdateManagerFactory;
import com.google.android.material.R;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.ralronia.googleimmediateinappupdaterlibrary.GooglePlayUpdaterClass;
import com.zenbevio.zi.ZiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the Unity player, which can't be had here: its activity does the player's part.
 * Run: mvn -q test -Dtest=UpdaterExample [-Dupdate=flexible] [-Dstore.version=N]
 * -Dstore.version=N makes the store offer version N; without it the store has no update.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterExample {

    /** The player's activity: one focused view; asks for the update at start and on each resume. */
    public static class PlayerActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            View view = new TextView(this);
            setContentView(view);
            // The activity's single view is also made its focused view, so the window matches the
            // player's, where one focused view exists from the start.
            shadowOf(this).setCurrentFocus(view);
            ZiUtils.init(this);
            // Any "update" value other than exactly "flexible", including none at all, takes the
            // immediate path.
            if ("flexible".equals(System.getProperty("update"))) {
                GooglePlayUpdaterClass.getInstance().getFlexibleUpdate(this);
            } else {
                GooglePlayUpdaterClass.getInstance().getImmediateUpdate(this);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            GooglePlayUpdaterClass.getInstance().OnResume(this);
        }
    }

    @Test
    public void run() {
        FakeAppUpdateManager store = ShadowAppUpdateManagerFactory.store();
        String version = System.getProperty("store.version");
        if (version != null) {
            // A value that is not a whole number makes parseInt throw NumberFormatException, and
            // the test fails before any activity exists.
            store.setUpdateAvailable(Integer.parseInt(version));
        }
        // setup() drives the activity through create, start and resume, so both onCreate and
        // onResume reach the updater before this line returns.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).setup();
        // The store answers through main-looper tasks, so the looper must go idle before the found
        // status is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("update found: " + GooglePlayUpdaterClass.getInstance().getUpdateFoundStatus());
        // The immediate flow is checked first: an immediate request shows that flow, and a
        // flexible one shows the confirmation dialog instead.
        String shows = store.isImmediateFlowVisible() ? "immediate flow"
                : store.isConfirmationDialogVisible() ? "confirmation dialog" : "nothing";
        System.out.println("store shows: " + shows);
        if (!shows.equals("nothing")) {
            store.userAcceptsUpdate();
            store.downloadStarts();
            store.downloadCompletes();
            // Pausing and resuming calls OnResume again after the download has finished, which is
            // where the updater learns the download is complete.
            player.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both ids come from the Material library's snackbar, so text is null when no prompt was
        // put up.
        TextView text = player.get().findViewById(R.id.snackbar_text);
        TextView action = player.get().findViewById(R.id.snackbar_action);
        if (text == null) {
            System.out.println("prompt: none");
        } else {
            System.out.println("prompt: " + text.getText() + " [" + action.getText() + "]");
            // Clicking the action, "RESTART" in the flexible case, should start installing, and
            // the next line reports this.
            action.performClick();
        }
        System.out.println("installing: " + store.isInstallSplashScreenVisible());
    }
}
