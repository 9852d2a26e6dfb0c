/*
 * Runs a task that returns a string, either directly or under an exclusive lock on a sibling
 * ".lock" file held until a deadline. Both ways return the fallback instead of throwing.
 */
package com.tordenix.rum.android.sdk.util;

import com.tordenix.rum.android.sdk.logger.RumLogger;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.Callable;

/**
 * 读写共享文件: runWithLock 在 "<path>.lock" 上持有排他锁执行任务, 失败或超时返回 fallback
 */
public class FileLockRunner {
    public static final String TAG = "FileLockRunner";

    public static String runWithLock(String path, Callable<String> task, String fallback, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try (RandomAccessFile file = new RandomAccessFile(new File(path + ".lock"), "rw");
             FileChannel channel = file.getChannel()) {
            FileLock lock;
            // tryLock returns null while another process holds the lock, so it is retried every 10
            // ms; a timeoutMs of 0 allows one attempt. A lock already held in this same process
            // makes tryLock throw, which ends in the fallback through the catch.
            while ((lock = channel.tryLock()) == null) {
                if (System.currentTimeMillis() >= deadline) {
                    RumLogger.warning(TAG, "lock timeout: %s", path);
                    return fallback;
                }
                Thread.sleep(10);
            }
            try {
                return task.call();
            } finally {
                // The lock is released even when the task throws; the task's exception then also
                // yields the fallback.
                lock.release();
            }
        } catch (Throwable e) {
            RumLogger.error(TAG, "runWithLock %s failed: %s", path, e.getMessage());
            return fallback;
        }
    }

    public static String run(String path, Callable<String> task, String fallback) {
        try {
            return task.call();
        } catch (Throwable e) {
            RumLogger.error(TAG, "run %s failed: %s", path, e.getMessage());
            return fallback;
        }
    }
}
