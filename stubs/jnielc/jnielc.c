/*
 * Stand-in for the LED board driver library jnielc (native code of the device's vendor). It drives
 * no LED: each call is printed through System.out as "jnielc: CALL(ARGS)" and returns 0.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT jint JNICALL Java_com_brivira_breezeplayer2_jnielc_seekstart(JNIEnv *env, jclass cls, jstring device) {
    char line[512];
    const char *name = (*env)->GetStringUTFChars(env, device, NULL);
    snprintf(line, sizeof line, "jnielc: seekstart(%s)", name);
    (*env)->ReleaseStringUTFChars(env, device, name);
    print(env, line);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brivira_breezeplayer2_jnielc_seekstop(JNIEnv *env, jclass cls) {
    print(env, "jnielc: seekstop()");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brivira_breezeplayer2_jnielc_ledseek(JNIEnv *env, jclass cls, jint ledkey, jint val) {
    char line[64];
    snprintf(line, sizeof line, "jnielc: ledseek(%d, %d)", (int) ledkey, (int) val);
    print(env, line);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brivira_breezeplayer2_jnielc_ledoff(JNIEnv *env, jclass cls) {
    print(env, "jnielc: ledoff()");
    return 0;
}
