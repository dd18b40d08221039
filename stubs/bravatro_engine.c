/*
 * Stand-in for the native "bravatro" media engine, which can't be had here. It implements
 * EngineBridge's four natives with a plain state of its own: no media is served. nativeStart reads
 * "port" and "pass" from the config JSON, refuses a port outside 1..65535 with a negative code and
 * otherwise runs on that port; nativeStatusJson reports that state; nativeTrimMemory halves (mild)
 * or empties (aggressive) a cache figure that a start sets; nativeStop stops it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define CACHE_CAP_BYTES (256LL * 1024 * 1024)
#define CACHE_START_BYTES (64LL * 1024 * 1024)

static int running;
static int port;
static int pass_protected;
static long long cache_bytes;

/* Points at the value after "key": in the JSON text, or NULL when the key is missing. */
static const char *find_value(const char *json, const char *key) {
    char quoted[64];
    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    const char *at = strstr(json, quoted);
    if (at == NULL) return NULL;
    at += strlen(quoted);
    while (*at == ' ' || *at == ':') at++;
    return at;
}

JNIEXPORT jint JNICALL Java_org_bravatro_server_EngineBridge_nativeStart(JNIEnv *env, jobject self, jstring configJson) {
    const char *config = (*env)->GetStringUTFChars(env, configJson, NULL);
    const char *port_value = find_value(config, "port");
    const char *pass_value = find_value(config, "pass");
    long requested = port_value != NULL ? strtol(port_value, NULL, 10) : 0;
    int has_pass = pass_value != NULL && pass_value[0] == '"' && pass_value[1] != '"';
    (*env)->ReleaseStringUTFChars(env, configJson, config);
    if (requested < 1 || requested > 65535) return -22;
    port = (int) requested;
    pass_protected = has_pass;
    cache_bytes = CACHE_START_BYTES;
    running = 1;
    return port;
}

JNIEXPORT void JNICALL Java_org_bravatro_server_EngineBridge_nativeStop(JNIEnv *env, jobject self) {
    running = 0;
    port = 0;
    cache_bytes = 0;
}

JNIEXPORT jstring JNICALL Java_org_bravatro_server_EngineBridge_nativeStatusJson(JNIEnv *env, jobject self) {
    if (!running) return (*env)->NewStringUTF(env, "{\"running\":false,\"port\":0}");
    char host[256] = "localhost";
    gethostname(host, sizeof host - 1);
    char json[768];
    snprintf(json, sizeof json,
             "{\"running\":true,\"port\":%d,\"version\":\"stand-in\",\"lanUrl\":\"http://%s:%d\","
             "\"activeStreams\":0,\"memUsedBytes\":%lld,\"memCapBytes\":%lld,\"passProtected\":%s}",
             port, host, port, cache_bytes, CACHE_CAP_BYTES, pass_protected ? "true" : "false");
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT void JNICALL Java_org_bravatro_server_EngineBridge_nativeTrimMemory(JNIEnv *env, jobject self, jboolean aggressive) {
    cache_bytes = aggressive ? 0 : cache_bytes / 2;
}
