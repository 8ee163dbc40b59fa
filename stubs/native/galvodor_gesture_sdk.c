/*
 * STAND-IN for the maker's native gesture engine library libgalvodor-gesture-sdk, which can't be
 * had. It holds only the two native factories that the Java code calls; each hands back the Java
 * stand-in from stubs/java (StandInEngine, StandInEngineOptions), which recognises nothing.
 */
#include <jni.h>

JNIEXPORT jobject JNICALL
Java_de_galvodor_gesture_InternalEngine_00024CppProxy_create(JNIEnv *env, jclass proxy, jobject resourceManager,
                                                             jobject bleManager, jobject platformThreads,
                                                             jobject engineOptions)
{
    jclass engine = (*env)->FindClass(env, "de/galvodor/gesture/StandInEngine");
    if (engine == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, engine, "<init>",
        "(Lde/galvodor/gesture/InternalResourceManager;Lde/galvodor/gesture/InternalBleManager;"
        "Lde/galvodor/gesture/InternalPlatformThreads;Lde/galvodor/gesture/InternalEngineOptions;)V");
    if (init == NULL) return NULL;
    return (*env)->NewObject(env, engine, init, resourceManager, bleManager, platformThreads, engineOptions);
}

JNIEXPORT jobject JNICALL
Java_de_galvodor_gesture_InternalEngineOptions_00024CppProxy_create(JNIEnv *env, jclass proxy)
{
    jclass options = (*env)->FindClass(env, "de/galvodor/gesture/StandInEngineOptions");
    if (options == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, options, "<init>", "()V");
    if (init == NULL) return NULL;
    return (*env)->NewObject(env, options, init);
}
