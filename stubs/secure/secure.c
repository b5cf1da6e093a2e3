/*
 * Stand-in for the native library "secure" (libsecure.so) behind com.lanrator.securelibrary.Wrapper,
 * whose prebuilt library is not in the project. It reads the running app's signing certificates
 * through JNI, and keeps the certificate check in force: it holds no expected certificate, so the
 * check it reports through Wrapper.jniCallBack(boolean) is always false. The real library's own
 * string is not in the project either: stringFromJNI returns an empty string.
 */
#include <jni.h>

#define GET_SIGNATURES 0x40

JNIEXPORT jstring JNICALL
Java_com_lanrator_securelibrary_Wrapper_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}

/* The app's signatures as Signature.toCharsString() gives them; an empty array when there are none. */
static jobjectArray appSignatures(JNIEnv *env) {
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jclass activityThread = (*env)->FindClass(env, "android/app/ActivityThread");
    jmethodID currentApplication = (*env)->GetStaticMethodID(env, activityThread, "currentApplication",
                                                             "()Landroid/app/Application;");
    jobject app = (*env)->CallStaticObjectMethod(env, activityThread, currentApplication);
    if (app == NULL)
        return (*env)->NewObjectArray(env, 0, stringClass, NULL);

    jclass contextClass = (*env)->FindClass(env, "android/content/Context");
    jobject packageManager = (*env)->CallObjectMethod(env, app,
            (*env)->GetMethodID(env, contextClass, "getPackageManager", "()Landroid/content/pm/PackageManager;"));
    jobject packageName = (*env)->CallObjectMethod(env, app,
            (*env)->GetMethodID(env, contextClass, "getPackageName", "()Ljava/lang/String;"));
    jclass packageManagerClass = (*env)->FindClass(env, "android/content/pm/PackageManager");
    jobject packageInfo = (*env)->CallObjectMethod(env, packageManager,
            (*env)->GetMethodID(env, packageManagerClass, "getPackageInfo",
                                "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;"),
            packageName, GET_SIGNATURES);
    if ((*env)->ExceptionCheck(env) || packageInfo == NULL) {
        (*env)->ExceptionClear(env);
        return (*env)->NewObjectArray(env, 0, stringClass, NULL);
    }

    jclass packageInfoClass = (*env)->FindClass(env, "android/content/pm/PackageInfo");
    jobjectArray signatures = (*env)->GetObjectField(env, packageInfo,
            (*env)->GetFieldID(env, packageInfoClass, "signatures", "[Landroid/content/pm/Signature;"));
    jsize count = signatures == NULL ? 0 : (*env)->GetArrayLength(env, signatures);

    jclass signatureClass = (*env)->FindClass(env, "android/content/pm/Signature");
    jmethodID toCharsString = (*env)->GetMethodID(env, signatureClass, "toCharsString", "()Ljava/lang/String;");
    jobjectArray result = (*env)->NewObjectArray(env, count, stringClass, NULL);
    for (jsize i = 0; i < count; i++) {
        jobject signature = (*env)->GetObjectArrayElement(env, signatures, i);
        (*env)->SetObjectArrayElement(env, result, i, (*env)->CallObjectMethod(env, signature, toCharsString));
    }
    return result;
}

JNIEXPORT jobjectArray JNICALL
Java_com_lanrator_securelibrary_Wrapper_getSignature(JNIEnv *env, jobject thiz) {
    jobjectArray result = appSignatures(env);

    /* No expected certificate is held here, so no certificate passes the check. */
    jclass wrapper = (*env)->GetObjectClass(env, thiz);
    jmethodID callBack = (*env)->GetStaticMethodID(env, wrapper, "jniCallBack", "(Z)V");
    (*env)->CallStaticVoidMethod(env, wrapper, callBack, JNI_FALSE);
    return result;
}
