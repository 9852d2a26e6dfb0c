/* Stand-in for the maker's librum-native-core.so (the Breakpad crash engine): the natives of
 * com.tordenix.rum.capture.nativecrash.BreakpadInit. It installs no signal handler and writes no dumps;
 * initBreakpadNative keeps the dump directory, and minidumpCallback builds a NativeCrashInfo from the minidump
 * file it is given (header time stamp; thread, signal and address of the exception stream). */
#define _POSIX_C_SOURCE 200809L /* strdup */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Minidump layout (little-endian): header "MDMP", version, stream count, directory rva, checksum, time stamp;
 * directory entries (stream type, data size, rva); the exception stream (type 6) starts with thread id,
 * alignment, exception code (the signal on Linux/Android), flags, nested record, exception address. */
#define MD_SIGNATURE 0x504d444du
#define MD_EXCEPTION_STREAM 6u

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *dump_dir;

static uint32_t u32(const unsigned char *p) {
    return (uint32_t) p[0] | (uint32_t) p[1] << 8 | (uint32_t) p[2] << 16 | (uint32_t) p[3] << 24;
}

static uint64_t u64(const unsigned char *p) {
    return (uint64_t) u32(p) | (uint64_t) u32(p + 4) << 32;
}

static const char *signal_name(uint32_t code) {
    switch (code) {
        case 4: return "SIGILL";
        case 5: return "SIGTRAP";
        case 6: return "SIGABRT";
        case 7: return "SIGBUS";
        case 8: return "SIGFPE";
        case 11: return "SIGSEGV";
        case 31: return "SIGSYS";
        default: return NULL;
    }
}

static unsigned char *read_file(const char *path, long *size) {
    FILE *f = fopen(path, "rb");
    unsigned char *data = NULL;
    if (f == NULL) {
        return NULL;
    }
    if (fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) > 0 && fseek(f, 0, SEEK_SET) == 0) {
        data = malloc((size_t) *size);
        if (data != NULL && fread(data, 1, (size_t) *size, f) != (size_t) *size) {
            free(data);
            data = NULL;
        }
    }
    fclose(f);
    return data;
}

static void call_setter(JNIEnv *env, jobject info, const char *name, const char *signature, ...) {
    va_list args;
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, info), name, signature);
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, info, method, args);
    va_end(args);
}

JNIEXPORT void JNICALL
Java_com_tordenix_rum_capture_nativecrash_BreakpadInit_initBreakpadNative(JNIEnv *env, jclass clazz, jstring path) {
    const char *chars = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    free(dump_dir);
    dump_dir = chars == NULL ? NULL : strdup(chars);
    pthread_mutex_unlock(&lock);
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, path, chars);
    }
}

/* The crash in the minidump at filePath; null when the file is not a minidump with an exception stream. */
JNIEXPORT jobject JNICALL
Java_com_tordenix_rum_capture_nativecrash_BreakpadInit_minidumpCallback(JNIEnv *env, jclass clazz, jstring filePath) {
    const char *path;
    unsigned char *data;
    long size = 0;
    uint32_t streams, directory, i;
    jobject info = NULL;
    if (filePath == NULL || (path = (*env)->GetStringUTFChars(env, filePath, NULL)) == NULL) {
        return NULL;
    }
    data = read_file(path, &size);
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    if (data == NULL || size < 32 || u32(data) != MD_SIGNATURE) {
        free(data);
        return NULL;
    }
    streams = u32(data + 8);
    directory = u32(data + 12);
    for (i = 0; i < streams && (uint64_t) directory + 12u * (i + 1) <= (uint64_t) size; i++) {
        const unsigned char *entry = data + directory + 12u * i;
        uint32_t length = u32(entry + 4), rva = u32(entry + 8);
        if (u32(entry) == MD_EXCEPTION_STREAM && length >= 32 && (uint64_t) rva + 32 <= (uint64_t) size) {
            const unsigned char *exception = data + rva;
            const char *name = signal_name(u32(exception + 8));
            char reason[32];
            jclass info_class = (*env)->FindClass(env, "com/tordenix/rum/capture/nativecrash/NativeCrashInfo");
            if (info_class == NULL) {
                break;
            }
            if (name != NULL) {
                snprintf(reason, sizeof(reason), "%s", name);
            } else {
                snprintf(reason, sizeof(reason), "signal %u", u32(exception + 8));
            }
            info = (*env)->NewObject(env, info_class, (*env)->GetMethodID(env, info_class, "<init>", "()V"));
            if (info == NULL) {
                break;
            }
            call_setter(env, info, "setTimeDateStamp", "(J)V", (jlong) u32(data + 20));
            call_setter(env, info, "setRequestingThread", "(I)V", (jint) u32(exception));
            call_setter(env, info, "setCrashAddress", "(J)V", (jlong) u64(exception + 24));
            call_setter(env, info, "setCrashReason", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, reason));
            break;
        }
    }
    free(data);
    return info;
}
