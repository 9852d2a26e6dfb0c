/*
 * Reads a whole file into memory and decodes it as UTF-8; I/O errors propagate to the caller.
 */
package com.tordenix.rum.android.sdk.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 读取文件内容
 */
public class FileUtils {

    public static String readFileAsString(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
