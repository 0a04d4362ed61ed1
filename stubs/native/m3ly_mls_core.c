/*
 * Stand-in for the native MLS core library m3ly_mls_core, which can't be had here. It exports
 * MlsNative.nativeExecute and hands each request to the Java stand-in me.m3ly.stubs.MlsCoreStandIn,
 * found through the class loader of MlsNative, and returns its reply.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_me_m3ly_app_messaging_MlsNative_nativeExecute(JNIEnv *env, jclass caller, jbyteArray request) {
    jclass core = (*env)->FindClass(env, "me/m3ly/stubs/MlsCoreStandIn");
    if (core == NULL) return NULL;
    jmethodID execute = (*env)->GetStaticMethodID(env, core, "execute", "([B)[B");
    if (execute == NULL) return NULL;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, core, execute, request);
}
