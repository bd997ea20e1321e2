package com.ralronia.googleimmediateinappupdaterlibrary;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton that runs a Google Play in-app update check. getImmediateUpdate and
 * getFlexibleUpdate create the AppUpdateManager, and the other methods rely on it. The flexible
 * path shares the listener, request code and restart prompt.
 */
public class GooglePlayUpdaterClass {

    /**
     * The same request code goes to every startUpdateFlowForResult call, immediate or flexible.
     * The activity's result callback can match it but cannot tell the two types apart.
     */
    private static final int UPDATE_CODE = 666;

    private static final String LOGTAG = "PLEEBIE JEEBIES UPDATER";


    private final boolean allowImmediate;      // Sets if plugin allows Immediate Updates
    private final boolean allowFlexible;       // Sets if plugin allows Flexible Updates
    /**
     * OnResume reads this to resume an in-progress flow with the type last requested.
     */
    private boolean immediateUpdate;    // Immediate update Boolean - picks the update type used when resuming
    private boolean showLogCatMessages;
    /**
     * Created eagerly at class load, so the constructor's log line appears once per process.
     */
    private static final GooglePlayUpdaterClass instance = new GooglePlayUpdaterClass();
    private static boolean updateAvailable = false;
    private static boolean updateFailed = false;

    private AppUpdateManager appUpdateManager; //used to start the update process.
    /**
     * The last restart prompt. Material keeps a prompt queued behind a showing one only by a weak
     * reference, so without this one a garbage collection could drop the prompt from OnResume.
     */
    private Snackbar snackbar;
    /**
     * The install listener last registered. A new check's listener replaces it, so listeners and
     * the activities that they hold don't pile up.
     */
    private InstallStateUpdatedListener registeredListener;

    public boolean checkingForUpdate;
    /**
     * Written from the Task success callback and read through getUpdateFoundStatus.
     */
    public AtomicBoolean _updateFound;
    private GooglePlayUpdaterClass()
    {
        allowImmediate = true;
        allowFlexible = false;
        immediateUpdate = true;
        showLogCatMessages = true;
        checkingForUpdate = false;
        _updateFound = new AtomicBoolean();


        Log.i(LOGTAG, "Created Pleebie Jeebies GooglePlay Updater Plugin");
    }

    public static GooglePlayUpdaterClass getInstance(){
        return instance;
    }

    /**
     * Stays false until the update query returns an available update that allows the immediate
     * type.
     */
    public boolean getUpdateFoundStatus(){return _updateFound.get();}


    /**
     * Only affects calls guarded by showLogCatMessages. The constructor's message is always
     * logged.
     */
    public void enableLogCatMessages(boolean enable)
    {
        showLogCatMessages = enable;
    }

    public void getFlexibleUpdate(final Activity activity)
    {
        immediateUpdate = false;
        appUpdateManager = AppUpdateManagerFactory.create(activity.getApplicationContext());
        final InstallStateUpdatedListener listener = getInstallStateUpdatedListener(activity);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                (appUpdateInfo) -> handleFlexibleUpdateInfo(listener, activity, appUpdateInfo));
    }

    private void handleFlexibleUpdateInfo(final InstallStateUpdatedListener listener, Activity activity, AppUpdateInfo info) {
        /*
            This is where you handle what the updateInfo object sends back to your Activity.
         */

        getStalenessDays(info);
        getPriority(info);

        // Here's where we test and see if we actually have a flexible update that's allowed.
        if(info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)){
            if(showLogCatMessages){LogNativeAndroidLogcatMessage("flexible update available");}
            //If it is allowed 'cause we got past the above, we got to do the asking.


            // So now we have our flow. We register the listener,
            // followed by startUpdateFlowForResult
            try{
                // The listener is registered before the flow starts, so it receives the DOWNLOADED
                // state from this flow.
                if(registeredListener != null){appUpdateManager.unregisterListener(registeredListener);}
                registeredListener = listener;
                appUpdateManager.registerListener(listener);
                appUpdateManager.startUpdateFlowForResult(
                        info,
                        //Which Update Type
                        AppUpdateType.FLEXIBLE,
                        //The current activity making the update request//
                        activity,
                        //Request code for this update request//
                        UPDATE_CODE);
            }catch(IntentSender.SendIntentException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            if(showLogCatMessages){LogNativeAndroidLogcatMessage("No Allowed Update Available " + info.installStatus());}
        }
    }

    public void getImmediateUpdate(final Activity activity){
        checkingForUpdate = true;
        // Reset before the new query, so a true from an earlier check is not reported while this
        // one is pending.
        _updateFound.set(false);
        immediateUpdate = true;
        // This creates our AppUpdateManager from the application Context.
        appUpdateManager = AppUpdateManagerFactory.create(activity.getApplicationContext());

        // Asynchronous. The result arrives only in the success listener below; failures get no
        // handler here.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Built here to capture the activity. It is registered only if an update flow is actually
        // started.
        final InstallStateUpdatedListener listener = getInstallStateUpdatedListener(activity);

        appUpdateInfoTask.addOnSuccessListener((appUpdateInfo) -> {
            /*
            This is where you handle what the updateInfo object sends back to your Activity.
             */

            getStalenessDays(appUpdateInfo);
            getPriority(appUpdateInfo);

            // Here's where we test and see if we actually have a immediate update that's allowed.
            if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
            {
                _updateFound.set(true);
                if(showLogCatMessages)
                    LogNativeAndroidLogcatMessage("Update Available");
                //If it is allowed 'cause we got past the above, we got to do the asking.

                // So now we have our flow. We register the listener,
                // followed by startUpdateFlowForResult
                try {
                    // Registered before startUpdateFlowForResult, so install-state changes from
                    // this flow reach the listener.
                    if(registeredListener != null){appUpdateManager.unregisterListener(registeredListener);}
                    registeredListener = listener;
                    appUpdateManager.registerListener(listener);
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            //Which Update Type
                            AppUpdateType.IMMEDIATE,
                            //The current activity making the update request//
                            activity,
                            //Request code for this update request//
                            UPDATE_CODE);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                if(showLogCatMessages){LogNativeAndroidLogcatMessage("No Update Available " + appUpdateInfo.installStatus());}
            }


        });
        // Cleared once the query has finished, after the success listener above has set _updateFound.
        appUpdateInfoTask.addOnCompleteListener(task -> checkingForUpdate = false);
    }


    /**
     * This returns the client version staleness in days reported for an available update.
     *
     * @param info App Update Info Object
     * @return The staleness in days, or -1 if no update is available
     */
    public Integer getStalenessDays(AppUpdateInfo info){
        if(info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
        {
            // The return type is Integer, so a null from the info passes through unchanged.
            // Unboxing callers must check for it.
            return info.clientVersionStalenessDays();
        }
        else
        {
            // -1 is a sentinel meaning no update is available, not a staleness value.
            return -1;
        }
    }

    /**
     * This returns the update priority you set on Google Play
     * @param info  App Update Info
     * @return The priority, or -1 if no update is available
     */
    public int getPriority(AppUpdateInfo info){
        if(info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
        {
            return info.updatePriority();
        }
        else
        {
            return -1;
        }
    }


    /** We need a method that will handle the download, it takes our activity
     * in order to create a snackbar that appears at the bottom of the
     * Activity's view
     * @param activity Your current Activity
     * @return a Listener
     */
    private InstallStateUpdatedListener getInstallStateUpdatedListener(final Activity activity){
        // Only a finished download triggers the restart prompt. Pending, downloading and failed
        // states are ignored.
        return (InstallState state) -> {
            // so, you tell your listener handler to watch for this exact moment:
            // when your app reaches the 'downloaded' state, AKA the download is finished.
            if(state.installStatus() == InstallStatus.DOWNLOADED)
            {
                // Prompt the user to restart so the update gets installed.
                InstallFlexibleUpdate(activity);
            }
        };
    }

    /* Called once the update has finished downloading; shows a snackbar
    asking the user to restart so the update gets installed. */
    private void InstallFlexibleUpdate(Activity activity){

        popupSnackbarForCompleteUpdate(activity);

        if(showLogCatMessages){LogNativeAndroidLogcatMessage("UPDATE INSTALLED");}
    }

    /**
     * Meant for the activity's onResume. It does nothing until getImmediateUpdate or
     * getFlexibleUpdate has created the manager. It catches an update that finished downloading or
     * was left mid-flow while the app was away.
     */
    public void OnResume(final Activity activity){
        if (appUpdateManager != null) {
            appUpdateManager
                    .getAppUpdateInfo()
                    .addOnSuccessListener(
                            appUpdateInfo -> {
                                // Checked first, so a finished download prompts a restart instead
                                // of reopening the update flow.
                                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                                    // The update has already downloaded; prompt for a restart.
                                    InstallFlexibleUpdate(activity);
                                }else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS){
                                    if (activity != null){
                                        try {
                                            // An in-app update is already running, resume the update.
                                            appUpdateManager.startUpdateFlowForResult(
                                                    // Pass the info that is returned by 'getAppUpdateInfo()'.
                                                    appUpdateInfo,
                                                    // Immediate or flexible, as last requested.
                                                    immediateUpdate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE,
                                                    // The current activity making the update request.
                                                    activity,
                                                    // Include a request code to later monitor this update request.
                                                    UPDATE_CODE);
                                        } catch (IntentSender.SendIntentException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
        }
    }

    /**
     * Anchored to the currently focused view, or to the content view while none has focus. With
     * LENGTH_INDEFINITE it stays until acted on or dismissed.
     */
    private void popupSnackbarForCompleteUpdate(Activity activity) {
        View focus = activity.getCurrentFocus();
        snackbar =
                Snackbar.make(
                        focus != null ? focus : activity.findViewById(android.R.id.content),
                        "An update has just been downloaded.",
                        Snackbar.LENGTH_INDEFINITE);
        // completeUpdate goes through the same manager that ran the flow, and the install restarts
        // the app.
        snackbar.setAction("RESTART", view -> appUpdateManager.completeUpdate());
        snackbar.show();
    }

    /*
    * Logs a string as a debug message to the native Android LogCat.
    * */
    public void LogNativeAndroidLogcatMessage(String message) {
        // Always logs at debug level. Gating on showLogCatMessages is left to callers.
        Log.d(LOGTAG, message);
    }

}
