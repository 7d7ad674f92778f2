/*
 * Queues and runs a one-time background job that uploads pending full-resolution videos, only on
 * an unmetered network. enqueue registers the job under one unique name, and doWork builds a
 * VideoUploader from the application's components and upload database, then calls uploadAll.
 */
package com.evlarix.veri.upload;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;

public class FullResVideoUploadWorker extends Worker {

    final String tag = "FullResVideoUploadWorker";

    public FullResVideoUploadWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Because of ExistingWorkPolicy.KEEP, a call while work under the same unique name is pending
     * or running is ignored rather than queued again.
     */
    public static void enqueue() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FullResVideoUploadWorker.class).setConstraints(constraints).build();

        WorkManager.getInstance().beginUniqueWork("KEY_UPLOADER_UNIQUE_ID", ExistingWorkPolicy.KEEP, workRequest).enqueue();
    }

    @Override
    //This method is called on a background thread. You should do your work and return a ListenableWorker.Result from here.
    public ListenableWorker.Result doWork() {

        VeriLog.logInfo(tag, "Beginning worker to upload full res vids");

        VeriApplication app = (VeriApplication) getApplicationContext();

        // A new uploader is built for each run, sharing the application's upload database.
        VideoUploader vidUploader = new VideoUploader(app.getComponents(), PhotoUploadDatabase.getInstance(app));
        vidUploader.uploadAll();

        // Success is returned once uploadAll returns, whatever the individual uploads report
        // through their callbacks.
        return Result.success();
    }
}
