/*
 * Stand-in for the game's native library (the game engine, which is not rebuilt here). It implements
 * the native callbacks that the Java platform layer declares, and each only logs its call with its
 * arguments through android.util.Log under the tag "GameLibrary", so that a run can read what native
 * code was told.
 */
#include <jni.h>
#include <stdio.h>

static void told(JNIEnv *env, const char *call)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "GameLibrary"), (*env)->NewStringUTF(env, call));
}

JNIEXPORT void JNICALL Java_com_brilatra_XlPlatformAndroid_XlPlatformAndroid_nativeExitApplicationDelegatorYes(JNIEnv *env, jclass cls)
{
    told(env, "nativeExitApplicationDelegatorYes()");
}

JNIEXPORT void JNICALL Java_com_brilatra_XlPlatformAndroid_XlPlatformAndroid_nativeExitApplicationDelegatorNo(JNIEnv *env, jclass cls)
{
    told(env, "nativeExitApplicationDelegatorNo()");
}

JNIEXPORT void JNICALL Java_com_brilatra_XlPlatformAndroid_InAppPurchase_XlPlatformAndroidInAppPurchase_nativeXlInAppPurchaseAndroidDelegator(JNIEnv *env, jclass cls, jint res)
{
    char call[64];
    snprintf(call, sizeof call, "nativeXlInAppPurchaseAndroidDelegator(%d)", (int) res);
    told(env, call);
}

JNIEXPORT void JNICALL Java_com_brilatra_XlPlatformAndroid_AdMob_XlPlatformAndroidAdMob_nativeXlPlatformAndroidAdMobDelegator(JNIEnv *env, jclass cls, jint callbackCode)
{
    char call[64];
    snprintf(call, sizeof call, "nativeXlPlatformAndroidAdMobDelegator(%d)", (int) callbackCode);
    told(env, call);
}

JNIEXPORT void JNICALL Java_com_brilatra_XlPlatformAndroid_AdMob_XlPlatformAndroidAdMob_nativeXlPlatformAndroidAdMobBannerSize(JNIEnv *env, jclass cls, jint width, jint height)
{
    char call[80];
    snprintf(call, sizeof call, "nativeXlPlatformAndroidAdMobBannerSize(%d,%d)", (int) width, (int) height);
    told(env, call);
}
