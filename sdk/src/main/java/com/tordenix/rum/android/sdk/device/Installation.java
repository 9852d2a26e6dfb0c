/*
 * Resolves a per-install id stored in a file named INSTALLATION under the app's files directory. A
 * random UUID is written there on first use and read back on later calls. getInstallationId is
 * synchronized and caches the result in cachedId. It runs the resolver through FileLockRunner,
 * keyed by the file's absolute path and bounded by timeoutMs. With no files directory, or an empty
 * result, an in-memory "fallback-" id is created once and cached instead. Tests can replace the
 * resolver and timeout, and reset restores every static to its default.
 */
package com.tordenix.rum.android.sdk.device;

import android.content.Context;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.util.FileLockRunner;
import com.tordenix.rum.android.sdk.logger.RumLogger;
import com.tordenix.rum.android.sdk.g.TextBuilders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * The installation ID class reads the id from the internal storage or returns the cached id. It is used by DeviceInfo.
 */
public final class Installation {
    public static final String TAG = "Installation";

    @TestOnly
    public static final String FILE_NAME = "INSTALLATION";

    public static final Charset CHARSET = Charset.forName("UTF-8");

    @TestOnly
    public static long timeoutMs = 1000L; // wait 1 second for acquiring the lock
    @TestOnly
    public static @Nullable
    String cachedId = null;
    @TestOnly
    public static volatile @Nullable
    String fallbackId = null;
    public static final IdResolver DEFAULT_RESOLVER = (@NotNull File file) -> {
        // A missing or zero-length file gets a fresh id. Any other content is returned exactly as
        // read, with no trimming or format check.
        if (!file.exists() || file.length() == 0) {
            return writeId(file);
        } else {
            return readId(file);
        }
    };

    @TestOnly
    public static IdResolver resolver = DEFAULT_RESOLVER;

    public synchronized static String getInstallationId(@NotNull Context context) throws RuntimeException {
        // Once cached, the file is not consulted again until reset clears it.
        if (!TextUtils.isEmpty(cachedId)) {
            return cachedId;
        }

        File filesDir = context.getFilesDir();
        if (filesDir == null) {
            cachedId = createFallbackId();
            return cachedId;
        }

        final File installationFile = new File(filesDir, FILE_NAME);

        String id = FileLockRunner.runWithLock(installationFile.getAbsolutePath(), () -> resolver.resolve(installationFile), null, timeoutMs);
        // A null or empty result from the locked run leads to the in-memory fallback.
        if (TextUtils.isEmpty(id)) {
            RumLogger.error(TAG, "Unable to resolve persisted installation id, using in-memory fallback");
            // Caching the fallback means later calls stop retrying the file for the rest of the
            // process.
            cachedId = createFallbackId();
            return cachedId;
        }
        cachedId = id;
        return cachedId;
    }

    public synchronized static @NotNull
    String createFallbackId() {
        if (!TextUtils.isEmpty(fallbackId)) {
            return fallbackId;
        }

        final String id = TextBuilders.newBuilder("fallback-")
                .append(UUID.randomUUID())
                .toString();

        fallbackId = id;
        return fallbackId;
    }

    @TestOnly
    public static @NotNull
    String readId(@NotNull File file) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            // Reads the whole file, sized by its length narrowed to int.
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes, CHARSET);
        }
    }

    @TestOnly
    public static @NotNull
    String writeId(@NotNull File file) throws IOException {
        // Opening truncates any existing content before the 36-character UUID text is written.
        try (OutputStream out = new FileOutputStream(file)) {
            final String id = UUID.randomUUID().toString();
            out.write(id.getBytes(CHARSET));
            out.flush();
            return id;
        }
    }

    @TestOnly
    public static void setTimeoutMs(long timeoutMs) {
        Installation.timeoutMs = timeoutMs;
    }

    @TestOnly
    public static void setResolver(@NotNull IdResolver resolver) {
        Installation.resolver = resolver;
    }

    @TestOnly
    public static void reset() {
        cachedId = null;
        fallbackId = null;
        // Matches the field's initial value, so behaviour after reset equals a fresh start.
        timeoutMs = 1000L;
        resolver = DEFAULT_RESOLVER;
    }

    /**
     * Resolver of installation ID.
     */
    @TestOnly
    public interface IdResolver {
        @Nullable
        String resolve(@NotNull File installationFile) throws Exception;
    }
}
