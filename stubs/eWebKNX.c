/*
 * Stand-in for the native library eWebKNX (the device's KNX web server), not the real server.
 * It implements the native methods of net.dravonia.knxserver.KNX and
 * net.dravonia.vpiagent.knx.VpiKnxCk so that the app's own code runs: a small HTTP server on
 * 127.0.0.1 that serves the files of the www folder, keeps the values written through
 * /cgi-bin/writeVal.cgi and shows what the app handed over on /cgi-bin/knxupsi.htm.
 * VpiKnxCk.ckeckResult is a plain stand-in of the device's challenge check: it accepts a
 * response that repeats the challenge.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <ctype.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define STUB_VERSION "eWebKNX stand-in 1.0"
#define MAX_VALUES 64
#define MAX_HEADER 16384

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char names[MAX_VALUES][128];
static char values[MAX_VALUES][256];
static int nvalues = 0;

static char www[1024], uid[64], vpiurl[256], devname[256];
static int http_port = 0, device_id = 0;
static int cfg_language = 0, cfg_custom_hmi = 0, cfg_white_theme = 0, cfg_10_inch = 0;
static volatile int listen_fd = -1, serving = 0, stop_requested = 0;
static volatile int vpi_trigger = 0;

static void copy_jstring(JNIEnv *env, jstring s, char *dest, size_t size) {
    dest[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dest, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void url_decode(char *s) {
    char *o = s;
    for (; *s; s++, o++) {
        if (*s == '%' && isxdigit((unsigned char)s[1]) && isxdigit((unsigned char)s[2])) {
            char hex[3] = {s[1], s[2], 0};
            *o = (char)strtol(hex, NULL, 16);
            s += 2;
        } else {
            *o = (*s == '+') ? ' ' : *s;
        }
    }
    *o = 0;
}

static void set_value(const char *name, const char *value) {
    pthread_mutex_lock(&lock);
    int i;
    for (i = 0; i < nvalues && strcmp(names[i], name) != 0; i++) {}
    if (i < MAX_VALUES) {
        snprintf(names[i], sizeof names[i], "%s", name);
        snprintf(values[i], sizeof values[i], "%s", value);
        if (i == nvalues) nvalues++;
    }
    pthread_mutex_unlock(&lock);
}

/* stores each NAME=VALUE pair of a query string or form body */
static void store_pairs(char *pairs) {
    char *save = NULL;
    for (char *p = strtok_r(pairs, "&", &save); p; p = strtok_r(NULL, "&", &save)) {
        char *eq = strchr(p, '=');
        if (eq == NULL || eq == p) continue;
        *eq = 0;
        url_decode(p);
        url_decode(eq + 1);
        set_value(p, eq + 1);
    }
}

static void send_all(int fd, const char *buf, size_t len) {
    while (len > 0) {
        ssize_t n = send(fd, buf, len, MSG_NOSIGNAL);
        if (n <= 0) return;
        buf += n;
        len -= (size_t)n;
    }
}

static void respond(int fd, const char *status, const char *type, const char *body, size_t len,
                    int head_only) {
    char header[256];
    int n = snprintf(header, sizeof header,
                     "HTTP/1.1 %s\r\nServer: %s\r\nContent-Type: %s\r\n"
                     "Content-Length: %zu\r\nConnection: close\r\n\r\n",
                     status, STUB_VERSION, type, len);
    send_all(fd, header, (size_t)n);
    if (!head_only && len > 0) send_all(fd, body, len);
}

static const char *content_type(const char *path) {
    const char *dot = strrchr(path, '.');
    if (dot == NULL) return "application/octet-stream";
    if (!strcasecmp(dot, ".htm") || !strcasecmp(dot, ".html")) return "text/html";
    if (!strcasecmp(dot, ".css")) return "text/css";
    if (!strcasecmp(dot, ".js")) return "application/javascript";
    if (!strcasecmp(dot, ".png")) return "image/png";
    if (!strcasecmp(dot, ".jpg") || !strcasecmp(dot, ".jpeg")) return "image/jpeg";
    if (!strcasecmp(dot, ".txt")) return "text/plain";
    return "application/octet-stream";
}

static void serve_file(int fd, const char *path, int head_only) {
    char file[6144];
    if (strstr(path, "..") != NULL) {
        respond(fd, "404 Not Found", "text/plain", "Not Found\n", 10, head_only);
        return;
    }
    snprintf(file, sizeof file, "%s%s", www, strcmp(path, "/") == 0 ? "index.htm" : path + 1);
    FILE *f = fopen(file, "rb");
    if (f == NULL || fseek(f, 0, SEEK_END) != 0) {
        if (f) fclose(f);
        respond(fd, "404 Not Found", "text/plain", "Not Found\n", 10, head_only);
        return;
    }
    long size = ftell(f);
    rewind(f);
    char *data = malloc(size > 0 ? (size_t)size : 1);
    size_t got = fread(data, 1, (size_t)size, f);
    fclose(f);
    respond(fd, "200 OK", content_type(file), data, got, head_only);
    free(data);
}

static void handle(int fd) {
    static char req[MAX_HEADER + 1];
    size_t len = 0;
    char *end = NULL;
    while (len < MAX_HEADER && end == NULL) {
        ssize_t n = recv(fd, req + len, MAX_HEADER - len, 0);
        if (n <= 0) return;
        len += (size_t)n;
        req[len] = 0;
        end = strstr(req, "\r\n\r\n");
    }
    if (end == NULL) return;

    /* the body of a POST: Content-Length bytes after the header */
    char *body = NULL;
    char *cl = strcasestr(req, "\r\nContent-Length:");
    if (cl != NULL && cl < end) {
        long blen = strtol(cl + 17, NULL, 10);
        if (blen > 0 && blen < 1048576) {
            body = calloc((size_t)blen + 1, 1);
            size_t have = len - (size_t)(end + 4 - req);
            if (have > (size_t)blen) have = (size_t)blen;
            memcpy(body, end + 4, have);
            while (have < (size_t)blen) {
                ssize_t n = recv(fd, body + have, (size_t)blen - have, 0);
                if (n <= 0) break;
                have += (size_t)n;
            }
        }
    }

    char method[16] = "", target[4096] = "";
    sscanf(req, "%15s %4095s", method, target);
    int head_only = strcmp(method, "HEAD") == 0;
    char *query = strchr(target, '?');
    if (query != NULL) *query++ = 0;

    if (strcmp(target, "/cgi-bin/writeVal.cgi") == 0) {
        if (query != NULL) store_pairs(query);
        if (body != NULL) store_pairs(body);
        respond(fd, "200 OK", "text/plain", "OK\n", 3, head_only);
    } else if (strcmp(target, "/cgi-bin/knxupsi.htm") == 0) {
        char page[2048];
        int n = snprintf(page, sizeof page,
                         "version: %s\ndevice name: %s\nuid: %s\ndevice id: %d\nvpi url: %s\n"
                         "languageID: %d\nuseCustomHMI: %d\nuseWhiteTheme: %d\nuse10InchVisu: %d\n",
                         STUB_VERSION, devname, uid, device_id, vpiurl, cfg_language,
                         cfg_custom_hmi, cfg_white_theme, cfg_10_inch);
        respond(fd, "200 OK", "text/plain", page, (size_t)n, head_only);
    } else {
        serve_file(fd, target, head_only);
    }
    free(body);
}

JNIEXPORT jint JNICALL Java_net_dravonia_knxserver_KNX_startEWebKNX(
        JNIEnv *env, jclass cls, jstring jwww, jint port, jstring juid, jshort deviceID,
        jstring jvpiurl) {
    copy_jstring(env, jwww, www, sizeof www);
    copy_jstring(env, juid, uid, sizeof uid);
    copy_jstring(env, jvpiurl, vpiurl, sizeof vpiurl);
    device_id = deviceID;
    http_port = port;

    int fd = socket(AF_INET, SOCK_STREAM, 0);
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short)port);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (bind(fd, (struct sockaddr *)&addr, sizeof addr) != 0 || listen(fd, 16) != 0) {
        perror("eWebKNX stand-in: bind");
        close(fd);
        return -1;
    }
    stop_requested = 0;
    listen_fd = fd;
    serving = 1;
    while (!stop_requested) {
        int c = accept(fd, NULL, NULL);
        if (c < 0) continue;
        struct timeval tv = {5, 0};
        setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        handle(c);
        close(c);
    }
    listen_fd = -1;
    close(fd);
    serving = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_net_dravonia_knxserver_KNX_stopEWebKNX(JNIEnv *env, jclass cls) {
    int fd = listen_fd;
    stop_requested = 1;
    if (fd >= 0) shutdown(fd, SHUT_RDWR); /* wakes a blocked accept() */
    for (int i = 0; serving && i < 200; i++) usleep(10000);
    return 0;
}

JNIEXPORT jint JNICALL Java_net_dravonia_knxserver_KNX_isWebServerInitialized(JNIEnv *env,
                                                                              jclass cls) {
    return serving ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_net_dravonia_knxserver_KNX_getHttpPort(JNIEnv *env, jclass cls) {
    return http_port;
}

JNIEXPORT jstring JNICALL Java_net_dravonia_knxserver_KNX_getSzVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, STUB_VERSION);
}

JNIEXPORT jstring JNICALL Java_net_dravonia_knxserver_KNX_getKnxValue(JNIEnv *env, jclass cls,
                                                                      jstring jname) {
    char name[128];
    jstring result = NULL;
    copy_jstring(env, jname, name, sizeof name);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < nvalues; i++)
        if (strcmp(names[i], name) == 0) result = (*env)->NewStringUTF(env, values[i]);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_net_dravonia_knxserver_KNX_setDeviceName(JNIEnv *env, jclass cls,
                                                                     jstring jname) {
    copy_jstring(env, jname, devname, sizeof devname);
}

static int int_field(JNIEnv *env, jobject obj, const char *name) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
    return id ? (*env)->GetIntField(env, obj, id) : 0;
}

JNIEXPORT void JNICALL Java_net_dravonia_knxserver_KNX_setKnxCfg(JNIEnv *env, jclass cls,
                                                                 jobject cfg) {
    if (cfg == NULL) return;
    cfg_language = int_field(env, cfg, "languageID");
    cfg_custom_hmi = int_field(env, cfg, "useCustomHMI");
    cfg_white_theme = int_field(env, cfg, "useWhiteTheme");
    cfg_10_inch = int_field(env, cfg, "use10InchVisu");
}

JNIEXPORT jint JNICALL Java_net_dravonia_knxserver_KNX_extractBuiltInFiles(JNIEnv *env,
                                                                           jclass cls,
                                                                           jstring jpath,
                                                                           jint mode) {
    char path[1024], file[1100];
    copy_jstring(env, jpath, path, sizeof path);
    snprintf(file, sizeof file, "%sindex.htm", path);
    FILE *f = fopen(file, "w");
    if (f == NULL) return 0;
    fputs("<html><head><title>KNX-Server</title></head>"
          "<body><h1>KNX-Server</h1><p>" STUB_VERSION "</p></body></html>\n", f);
    fclose(f);
    return 1;
}

JNIEXPORT void JNICALL Java_net_dravonia_knxserver_KNX_exit(JNIEnv *env, jclass cls, jint val) {
    pthread_mutex_lock(&lock);
    nvalues = 0;
    pthread_mutex_unlock(&lock);
    devname[0] = uid[0] = vpiurl[0] = 0;
    device_id = cfg_language = cfg_custom_hmi = cfg_white_theme = cfg_10_inch = 0;
    vpi_trigger = 0;
}

JNIEXPORT jint JNICALL Java_net_dravonia_vpiagent_knx_VpiKnxCk_ckeckResult(
        JNIEnv *env, jclass cls, jstring jchallenge, jstring jresponse) {
    char challenge[256], response[256];
    if (jchallenge == NULL || jresponse == NULL) return 0;
    copy_jstring(env, jchallenge, challenge, sizeof challenge);
    copy_jstring(env, jresponse, response, sizeof response);
    return strcmp(challenge, response) == 0 ? 1 : 0;
}

JNIEXPORT jstring JNICALL Java_net_dravonia_vpiagent_knx_VpiKnxCk_getVersion(JNIEnv *env,
                                                                             jclass cls) {
    return (*env)->NewStringUTF(env, STUB_VERSION);
}

JNIEXPORT void JNICALL Java_net_dravonia_vpiagent_knx_VpiKnxCk_setVpiTriggerValue(JNIEnv *env,
                                                                                  jclass cls,
                                                                                  jint v) {
    vpi_trigger = v;
}

JNIEXPORT jint JNICALL Java_net_dravonia_vpiagent_knx_VpiKnxCk_getVpiTriggerValue(JNIEnv *env,
                                                                                  jclass cls) {
    return vpi_trigger;
}
