/*
 * Checks Google Play for an available app update and starts the immediate update flow, through one
 * shared instance. checkForUpdate must run first, because it creates the AppUpdateManager that
 * startUpdate reuses; startUpdate does nothing while that field is null. Both public methods fetch
 * fresh AppUpdateInfo asynchronously and report through the caller's callback or listener. An
 * update counts only when one is available and the immediate type is allowed. The result of the
 * latest check is cached in a flag that isUpdateAvailable returns.
 */
package com.rennenia.applib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class InAppUpdateManager {
    /**
     * Created lazily by getInstance, so every caller shares the same manager field and cached
     * flag.
     */
    private static InAppUpdateManager instance;
    private final String logTag = "InAppUpdate";
    /**
     * Passed to startUpdateFlowForResult, so the calling activity receives the update flow's
     * result in onActivityResult under this code.
     */
    public final int requestCode = 900;
    /**
     * Null until checkForUpdate runs, and replaced by a new manager on each check.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Rewritten by each completed check, whether it succeeded or failed, and stays false until a
     * check has finished.
     */
    private boolean updateAvailable = false;

    private InAppUpdateManager() {
    }

    public interface UpdateCheckCallback{
        /**
         * updateVersion is the available version code, or -1 when no usable update was found or
         * the check failed.
         */
        void onUpdateChecked(boolean updateAvailable, int updateVersion);
    }

    public interface UpdateFlowListener{
        void onUpdateStarted();
        void onUpdateError(String error);
    }

    public static InAppUpdateManager getInstance(){
        if(instance == null)
            instance = new InAppUpdateManager();
        return instance;
    }

    public void checkForUpdate(Context context, UpdateCheckCallback callback){
        appUpdateManager = AppUpdateManagerFactory.create(context);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // The failure and success listeners are exclusive, so each check reports to the callback
        // exactly once, when the task completes.
        appUpdateInfoTask.addOnFailureListener(exception -> onCheckFailed( callback, exception));
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> onUpdateInfoReceived( callback, appUpdateInfo));
    }

    private void onCheckFailed(UpdateCheckCallback callback, Exception exception) {
        updateAvailable = false;
        if(callback != null)
            callback.onUpdateChecked(false, -1);
        Log.i("AppUpdateLog", "onFailure: " + exception.getMessage());
    }

    private void onUpdateInfoReceived(UpdateCheckCallback callback, AppUpdateInfo appUpdateInfo) {
        // Both conditions are required, so an update that allows only the flexible type is
        // reported as unavailable with version -1.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)){
            updateAvailable = true;
            if(callback != null)
                callback.onUpdateChecked(true, appUpdateInfo.availableVersionCode());
        }
        else {
            updateAvailable = false;
            if(callback != null)
                callback.onUpdateChecked(false, -1);
        }
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public void startUpdate(Activity activity, UpdateFlowListener listener) {
        if(appUpdateManager != null) {
            // Fetches fresh info instead of reusing the result of the last check, and
            // startUpdateFlow tests the same two conditions again against it.
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            appUpdateInfoTask.addOnFailureListener(exception -> notifyFailure(listener, exception));
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> startUpdateFlow(activity, listener, appUpdateInfo));
        }
    }

    private static void notifyFailure(UpdateFlowListener listener, Exception exception) {
        if(listener != null)
            listener.onUpdateError(exception.getMessage());
        Log.i("AppUpdateLog", "onFailure: " + exception.getMessage());
    }

    private void startUpdateFlow(Activity activity, UpdateFlowListener listener, AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)){
            try {
                // onUpdateStarted fires as soon as the flow is requested, not when it completes;
                // the outcome comes back later through requestCode.
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, activity, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(), requestCode);
                if(listener != null)
                    listener.onUpdateStarted();
            } catch (IntentSender.SendIntentException e) {
                if(listener != null)
                    listener.onUpdateError(e.getMessage());
            }
        }
        else if(listener != null)
            listener.onUpdateError("Update not available");
    }
}
