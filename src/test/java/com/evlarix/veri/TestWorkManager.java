package com.evlarix.veri;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.concurrent.Executor;

/**
 * What work-testing's WorkManagerTestInitHelper does (work-testing is not served for 2.3.4): a
 * fresh WorkManager per test on an in-memory database with direct executors. WorkManager keeps
 * its instance in a static field across tests, so tests that enqueue work call this first.
 */
public final class TestWorkManager {
    private TestWorkManager() {}

    public static void initialize(Context context) {
        Executor direct = Runnable::run;
        Configuration config = new Configuration.Builder().setExecutor(direct).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(
                context.getApplicationContext(), config, new WorkManagerTaskExecutor(direct), true));
    }
}
