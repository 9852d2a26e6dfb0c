package com.tordenix.rum.android.sdk.device;

import android.content.Context;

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
 * Installation Id singleton.
 *
 * <p>A installation Id is stored as a text file in a file named <code>INSTALLATION</code>.
 *
 * <p>The ID is first taken from a cached field. If it is not cached yet, it is read from the file;
 * if the file does not exist, a new UUID is generated and written to the file. Any error while
 * reading or writing is rethrown as a {@link RuntimeException}.
 *
 * <p>This class is thread safe.
 */
public final class InstallationId {
  @TestOnly @Nullable public static String cachedId;

  @TestOnly public static final String FILE_NAME = "INSTALLATION";

  public static final Charset CHARSET = Charset.forName("UTF-8");

  /**
   * Retrieves the current installation Id from the cache or generates a new one.
   *
   * <p>If the installation Id has not been cached yet, reads the ID from the file stored in the
   * file system; if that file does not exist, a new one will be generated.
   *
   * @param context to generate the installation Id file.
   * @return the current installation Id or a new one if necessary.
   * @throws RuntimeException when reading or writing the file fails.
   */
  public static synchronized String getInstallationId(@NotNull Context context) throws RuntimeException {

    // The check and the file work both happen inside this synchronized method. Only the first
    // caller touches the disk, and concurrent callers all get the same ID.
    if (cachedId == null) {
      File file = new File(context.getFilesDir(), FILE_NAME);

      try {
        // A zero-length file counts as missing and is overwritten with a fresh ID, so an empty
        // string is never cached from it.
        if (file.exists() && file.length() > 0) {
          cachedId = readIdFile(file);
        } else {
          cachedId = writeNewId(file);
        }
      } catch (Throwable exc) {
        // Errors are wrapped as well as exceptions. cachedId stays null, so the next call tries
        // the file again.
        throw new RuntimeException(exc);
      }
    }

    return cachedId;
  }

  /**
   * Reads the id from the {@param file}.
   *
   * @param file file that stores the install ID.
   * @return the install ID stored in the file.
   * @throws IOException when an error occurs while reading the file.
   */
  @TestOnly
  @NotNull
  public static String readIdFile(@NotNull File file) throws IOException {

    try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
      // The whole file becomes the ID byte for byte, with no trimming of whitespace or line
      // breaks.
      byte[] bytes = new byte[(int) f.length()];

      f.readFully(bytes);

      return new String(bytes, CHARSET);
    }
  }

  /**
   * Generates a new ID and writes it in the {@param file}.
   *
   * @param file file that stores the install ID.
   * @return the install ID stored in the file.
   * @throws IOException when an error occurs while writing the file.
   */
  @TestOnly
  @NotNull
  public static String writeNewId(@NotNull File file) throws IOException {

    try (OutputStream stream = new FileOutputStream(file)) {
      // A random UUID string has 36 ASCII characters, so the file holds 36 bytes.
      String newId = UUID.randomUUID().toString();

      stream.write(newId.getBytes(CHARSET));
      stream.flush();

      return newId;
    }
  }



}
