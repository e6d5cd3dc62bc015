/*
 * Stand-in for the native Event Integration Facility (EIF) that TECForwarder
 * loads with System.loadLibrary("eif").  No TEC event server is reached: each
 * event handed over is written, one a line, to the EIF log file when the log
 * is enabled, else to standard output.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static FILE *eif_out = NULL;

static void write_events(JNIEnv *env, jstring events)
{
    const char *text;
    const char *line;
    FILE *out = eif_out != NULL ? eif_out : stdout;

    if (events == NULL)
        return;
    text = (*env)->GetStringUTFChars(env, events, NULL);
    if (text == NULL)
        return;
    /* one event a line: empty lines and carriage returns are dropped */
    line = text;
    while (*line != '\0') {
        size_t len = strcspn(line, "\r\n");
        if (len > 0) {
            fwrite(line, 1, len, out);
            fputc('\n', out);
        }
        line += len;
        while (*line == '\r' || *line == '\n')
            line++;
    }
    fflush(out);
    (*env)->ReleaseStringUTFChars(env, events, text);
}

JNIEXPORT jint JNICALL
Java_com_syrerio_xtela_core_framework_tec_TECForwarder_startUpEIF(JNIEnv *env, jclass cls,
        jstring props, jstring srv, jint mode, jboolean enable, jstring file, jboolean dump)
{
    const char *conf;
    FILE *f;
    int rc = 0;

    conf = (*env)->GetStringUTFChars(env, props, NULL);
    f = fopen(conf, "r");
    if (f == NULL) {
        fprintf(stderr, "eif: cannot read configuration %s\n", conf);
        rc = -1;
    } else {
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, props, conf);

    if (enable && file != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, file, NULL);
        eif_out = fopen(path, "a");
        if (eif_out == NULL) {
            fprintf(stderr, "eif: cannot open log %s\n", path);
            rc = -1;
        }
        (*env)->ReleaseStringUTFChars(env, file, path);
    }
    return rc;
}

JNIEXPORT jint JNICALL
Java_com_syrerio_xtela_core_framework_tec_TECForwarder_sendTECEvent(JNIEnv *env, jclass cls,
        jstring event)
{
    write_events(env, event);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_syrerio_xtela_core_framework_tec_TECForwarder_sendMultpleCRTECEvents(JNIEnv *env,
        jclass cls, jstring events)
{
    write_events(env, events);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_syrerio_xtela_core_framework_tec_TECForwarder_closeUpEIF(JNIEnv *env, jclass cls)
{
    if (eif_out != NULL) {
        fclose(eif_out);
        eif_out = NULL;
    }
    return 0;
}
