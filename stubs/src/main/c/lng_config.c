/* Stand-in for the maker's liblng_config.so: the natives of com.tordenix.rum.config.ConfigManager (init, getConfig, fetchConfig). */
#define _POSIX_C_SOURCE 200809L /* strdup */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* The config request: GET <endpoint>/RUM/config?workspace=..&service=..&deviceId=.. (CommonConstants.configPath);
 * "https://" is put before an endpoint without a scheme. The answer's body is the app config JSON; its optional
 * "web" member is the web config and its optional "device_ip" member the client ip.
 * Cache: <cacheDir>/<configType>.json for each of init's configTypes (rum_app_config.json, rum_web_config.json). */
#define CONFIG_PATH "/RUM/config"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *endpoint, *workspace, *service, *device_id, *cache_dir, *app_type, *web_type;

struct state {
    char *endpoint, *workspace, *service, *device_id, *cache_dir, *app_type, *web_type;
};

static char *dup_or_null(const char *s) {
    return s == NULL ? NULL : strdup(s);
}

static void take_state(struct state *s) {
    pthread_mutex_lock(&lock);
    s->endpoint = dup_or_null(endpoint);
    s->workspace = dup_or_null(workspace);
    s->service = dup_or_null(service);
    s->device_id = dup_or_null(device_id);
    s->cache_dir = dup_or_null(cache_dir);
    s->app_type = dup_or_null(app_type);
    s->web_type = dup_or_null(web_type);
    pthread_mutex_unlock(&lock);
}

static void free_state(struct state *s) {
    free(s->endpoint); free(s->workspace); free(s->service); free(s->device_id);
    free(s->cache_dir); free(s->app_type); free(s->web_type);
}

/* The UTF-8 bytes of a Java string, NUL-terminated (NULL for a null string or a pending exception). */
static char *to_utf8(JNIEnv *env, jstring s, jsize *length) {
    jclass string_class;
    jmethodID get_bytes;
    jbyteArray bytes;
    jsize n;
    char *copy;
    if (s == NULL) {
        return NULL;
    }
    string_class = (*env)->FindClass(env, "java/lang/String");
    get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, get_bytes, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env) || bytes == NULL) {
        return NULL;
    }
    n = (*env)->GetArrayLength(env, bytes);
    copy = malloc((size_t) n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) copy);
    copy[n] = '\0';
    if (length != NULL) {
        *length = n;
    }
    return copy;
}

/* A Java string from UTF-8 bytes. */
static jstring from_utf8(JNIEnv *env, const char *data, jsize length) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) data);
    return (jstring) (*env)->NewObject(env, string_class, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static char *cache_file(const char *dir, const char *type) {
    char *path = malloc(strlen(dir) + strlen(type) + 7);
    sprintf(path, "%s/%s.json", dir, type);
    return path;
}

/* The whole file, NUL-terminated; NULL if it is missing or empty. */
static char *read_file(const char *path, jsize *length) {
    FILE *f = fopen(path, "rb");
    char *data;
    long n;
    if (f == NULL) {
        return NULL;
    }
    fseek(f, 0, SEEK_END);
    n = ftell(f);
    rewind(f);
    data = n > 0 ? malloc((size_t) n + 1) : NULL;
    if (data != NULL && fread(data, 1, (size_t) n, f) != (size_t) n) {
        free(data);
        data = NULL;
    }
    fclose(f);
    if (data != NULL) {
        data[n] = '\0';
        *length = (jsize) n;
    }
    return data;
}

/* Writes through a temporary file so a reader never sees half a config. */
static void write_file(const char *path, const char *data, size_t length) {
    char *tmp = malloc(strlen(path) + 5);
    FILE *f;
    sprintf(tmp, "%s.tmp", path);
    f = fopen(tmp, "wb");
    if (f != NULL) {
        size_t written = fwrite(data, 1, length, f);
        if (fclose(f) == 0 && written == length) {
            rename(tmp, path);
        } else {
            remove(tmp);
        }
    }
    free(tmp);
}

static void append_encoded(char *out, const char *value) {
    static const char hex[] = "0123456789ABCDEF";
    out += strlen(out);
    for (; value != NULL && *value != '\0'; value++) {
        unsigned char c = (unsigned char) *value;
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '-' || c == '.' || c == '_' || c == '~') {
            *out++ = (char) c;
        } else {
            *out++ = '%';
            *out++ = hex[c >> 4];
            *out++ = hex[c & 15];
        }
    }
    *out = '\0';
}

static char *config_url(const struct state *s) {
    size_t size = strlen(s->endpoint) + strlen(CONFIG_PATH) + 64
            + 3 * (strlen(s->workspace) + strlen(s->service) + strlen(s->device_id));
    char *url = malloc(size);
    size_t end;
    sprintf(url, "%s%s", strstr(s->endpoint, "://") == NULL ? "https://" : "", s->endpoint);
    end = strlen(url);
    while (end > 0 && url[end - 1] == '/') {
        url[--end] = '\0';
    }
    strcat(url, CONFIG_PATH "?workspace=");
    append_encoded(url, s->workspace);
    strcat(url, "&service=");
    append_encoded(url, s->service);
    strcat(url, "&deviceId=");
    append_encoded(url, s->device_id);
    return url;
}

JNIEXPORT void JNICALL Java_com_tordenix_rum_config_ConfigManager_init(JNIEnv *env, jclass cls, jstring jendpoint,
        jstring jworkspace, jstring jservice, jstring jdevice_id, jstring jcache_path, jobjectArray config_types) {
    jsize types = config_types == NULL ? 0 : (*env)->GetArrayLength(env, config_types);
    char *values[7];
    values[0] = to_utf8(env, jendpoint, NULL);
    values[1] = to_utf8(env, jworkspace, NULL);
    values[2] = to_utf8(env, jservice, NULL);
    values[3] = to_utf8(env, jdevice_id, NULL);
    values[4] = to_utf8(env, jcache_path, NULL);
    values[5] = types > 0 ? to_utf8(env, (jstring) (*env)->GetObjectArrayElement(env, config_types, 0), NULL) : NULL;
    values[6] = types > 1 ? to_utf8(env, (jstring) (*env)->GetObjectArrayElement(env, config_types, 1), NULL) : NULL;
    pthread_mutex_lock(&lock);
    free(endpoint); free(workspace); free(service); free(device_id); free(cache_dir); free(app_type); free(web_type);
    endpoint = values[0];
    workspace = values[1] != NULL ? values[1] : strdup("");
    service = values[2] != NULL ? values[2] : strdup("");
    device_id = values[3] != NULL ? values[3] : strdup("");
    cache_dir = values[4];
    app_type = values[5] != NULL ? values[5] : strdup("rum_app_config");
    web_type = values[6];
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jobjectArray JNICALL Java_com_tordenix_rum_config_ConfigManager_getConfig(JNIEnv *env, jclass cls,
        jstring config_type) {
    struct state s;
    char *type, *path, *app = NULL, *web = NULL;
    jsize app_length = 0, web_length = 0;
    jobjectArray result = NULL;
    take_state(&s);
    type = to_utf8(env, config_type, NULL);
    if (s.cache_dir != NULL && type != NULL) {
        path = cache_file(s.cache_dir, type);
        app = read_file(path, &app_length);
        free(path);
        if (app != NULL && s.web_type != NULL) {
            path = cache_file(s.cache_dir, s.web_type);
            web = read_file(path, &web_length);
            free(path);
        }
    }
    if (app != NULL) {
        result = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
        (*env)->SetObjectArrayElement(env, result, 0, from_utf8(env, app, app_length));
        if (web != NULL) {
            (*env)->SetObjectArrayElement(env, result, 1, from_utf8(env, web, web_length));
        }
    }
    free(app); free(web); free(type);
    free_state(&s);
    return result;
}

/* The classes the fetch needs, resolved on the calling Java thread (its class loader is Robolectric's sandbox too),
 * held as global references for the fetch thread. */
struct fetch_job {
    JavaVM *vm;
    jclass config_manager, tool, json_class;
};

/* Fetches on its own thread, as the real library does: the answer reaches ConfigManager.configCallback later. */
static void fetch(JNIEnv *env, struct fetch_job *job) {
    jclass config_manager = job->config_manager;
    struct state s;
    char *url = NULL, *body = NULL, *web = NULL, *path;
    jsize body_length = 0, web_length = 0;
    jclass tool, string_class, response_class, json_class;
    jmethodID post, get_status, get_body, json_ctor, opt_object, opt_string, to_string, callback;
    jobjectArray headers;
    jobject response, json, web_json;
    jbyteArray body_bytes;
    jstring config_json, client_ip = NULL, web_config = NULL;

    take_state(&s);
    if (s.endpoint == NULL || s.cache_dir == NULL) {
        goto done; /* init was not called */
    }
    url = config_url(&s);

    tool = job->tool;
    if (tool == NULL) {
        goto done;
    }
    post = (*env)->GetStaticMethodID(env, tool, "android_http_post",
            "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;[B)Lcom/tordenix/rum/config/LogHttpResponse;");
    if (post == NULL) {
        goto done;
    }
    string_class = (*env)->FindClass(env, "java/lang/String");
    headers = (*env)->NewObjectArray(env, 2, string_class, NULL);
    (*env)->SetObjectArrayElement(env, headers, 0, (*env)->NewStringUTF(env, "Accept"));
    (*env)->SetObjectArrayElement(env, headers, 1, (*env)->NewStringUTF(env, "application/json"));
    response = (*env)->CallStaticObjectMethod(env, tool, post, from_utf8(env, url, (jsize) strlen(url)),
            (*env)->NewStringUTF(env, "GET"), headers, (*env)->NewByteArray(env, 0));
    if ((*env)->ExceptionCheck(env) || response == NULL) {
        goto done;
    }
    response_class = (*env)->GetObjectClass(env, response);
    get_status = (*env)->GetMethodID(env, response_class, "getStatusCode", "()I");
    get_body = (*env)->GetMethodID(env, response_class, "getBody", "()[B");
    if (get_status == NULL || get_body == NULL) {
        goto done;
    }
    if ((*env)->CallIntMethod(env, response, get_status) != 200) {
        goto done;
    }
    body_bytes = (jbyteArray) (*env)->CallObjectMethod(env, response, get_body);
    if (body_bytes == NULL || (body_length = (*env)->GetArrayLength(env, body_bytes)) == 0) {
        goto done;
    }
    body = malloc((size_t) body_length + 1);
    (*env)->GetByteArrayRegion(env, body_bytes, 0, body_length, (jbyte *) body);
    body[body_length] = '\0';
    config_json = from_utf8(env, body, body_length);

    json_class = job->json_class;
    json_ctor = (*env)->GetMethodID(env, json_class, "<init>", "(Ljava/lang/String;)V");
    json = (*env)->NewObject(env, json_class, json_ctor, config_json);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "lng_config: the config answer from %s is not a JSON object\n", url);
        goto done;
    }
    opt_object = (*env)->GetMethodID(env, json_class, "optJSONObject", "(Ljava/lang/String;)Lorg/json/JSONObject;");
    opt_string = (*env)->GetMethodID(env, json_class, "optString", "(Ljava/lang/String;)Ljava/lang/String;");
    to_string = (*env)->GetMethodID(env, json_class, "toString", "()Ljava/lang/String;");
    web_json = (*env)->CallObjectMethod(env, json, opt_object, (*env)->NewStringUTF(env, "web"));
    if (web_json != NULL) {
        web_config = (jstring) (*env)->CallObjectMethod(env, web_json, to_string);
        web = to_utf8(env, web_config, &web_length);
    }
    client_ip = (jstring) (*env)->CallObjectMethod(env, json, opt_string, (*env)->NewStringUTF(env, "device_ip"));
    if (client_ip != NULL && (*env)->GetStringLength(env, client_ip) == 0) {
        client_ip = NULL;
    }
    if ((*env)->ExceptionCheck(env)) {
        goto done;
    }

    mkdir(s.cache_dir, 0700);
    path = cache_file(s.cache_dir, s.app_type);
    write_file(path, body, (size_t) body_length);
    free(path);
    if (s.web_type != NULL) {
        path = cache_file(s.cache_dir, s.web_type);
        if (web != NULL) {
            write_file(path, web, (size_t) web_length);
        } else {
            remove(path);
        }
        free(path);
    }

    callback = (*env)->GetStaticMethodID(env, config_manager, "configCallback",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (callback != NULL) {
        (*env)->CallStaticVoidMethod(env, config_manager, callback, config_json, client_ip, web_config);
    }

done:
    free(url); free(body); free(web);
    free_state(&s);
}

static void *fetch_thread(void *arg) {
    struct fetch_job *job = arg;
    JNIEnv *env;
    if ((*job->vm)->AttachCurrentThread(job->vm, (void **) &env, NULL) == JNI_OK) {
        fetch(env, job);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteGlobalRef(env, job->config_manager);
        (*env)->DeleteGlobalRef(env, job->tool);
        (*env)->DeleteGlobalRef(env, job->json_class);
        (*job->vm)->DetachCurrentThread(job->vm);
    }
    free(job);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_tordenix_rum_config_ConfigManager_fetchConfig(JNIEnv *env, jclass config_manager) {
    pthread_t thread;
    struct fetch_job *job = calloc(1, sizeof(struct fetch_job));
    jclass tool = (*env)->FindClass(env, "com/tordenix/rum/config/ConfigServerHttpTool");
    jclass json_class = (*env)->FindClass(env, "org/json/JSONObject");
    if (job == NULL || tool == NULL || json_class == NULL || (*env)->GetJavaVM(env, &job->vm) != JNI_OK) {
        free(job);
        return;
    }
    job->config_manager = (*env)->NewGlobalRef(env, config_manager);
    job->tool = (*env)->NewGlobalRef(env, tool);
    job->json_class = (*env)->NewGlobalRef(env, json_class);
    if (pthread_create(&thread, NULL, fetch_thread, job) == 0) {
        pthread_detach(thread);
    }
}
