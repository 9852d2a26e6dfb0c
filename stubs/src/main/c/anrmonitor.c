/* Stand-in for the maker's libanrmonitor.so: the native of com.tordenix.rum.capture.anr.CaptureANRService.
 * registerSigQuitHandler installs no SIGQUIT handler (the real one calls back the static
 * CaptureANRService.onSigQuitReceived when the system sends SIGQUIT on an ANR) and answers false: none registered. */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_tordenix_rum_capture_anr_CaptureANRService_registerSigQuitHandler(JNIEnv *env, jclass clazz) {
    return JNI_FALSE;
}
