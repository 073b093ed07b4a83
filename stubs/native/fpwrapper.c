/*
 * Stands in for the wrapper's native library (libfpwrapper.so): the natives of
 * com.valmelix.locksmith.JNIUtils, com.valmelix.logger.RemoteLogger and
 * com.valmelix.transformer.wrapper.media.Gen2RecordMediaFile (SSLSocket's are in sslsocket.c).
 * The device library hooks libc to give the app a virtual file system; this one is plain: paths
 * map to themselves, file work is plain POSIX I/O, processes start with fork/exec and pipes, the
 * jail and patching calls succeed without patching anything.
 */
#define _GNU_SOURCE
#include "fpwrapper.h"

#include <dirent.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <sys/time.h>
#include <sys/wait.h>
#include <time.h>
#include <openssl/pkcs12.h>
#include <openssl/x509.h>

void fp_throw(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

void fp_throw_errno(JNIEnv *env, const char *what, int err)
{
    char msg[512];
    snprintf(msg, sizeof msg, "%s: %s", what, strerror(err));
    fp_throw(env, "java/io/IOException", msg);
}

/* A string's UTF-8 copy (caller frees), NULL for a null string or on failure. */
char *fp_string(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    if (u == NULL)
        return NULL;
    char *copy = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return copy;
}

/* A new byte[] holding len bytes of p; NULL when it can't be made. */
jbyteArray fp_bytes(JNIEnv *env, const void *p, jsize len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)p);
    return a;
}

/* ----- JNIUtils: flags, jails and patching (no VFS here, so they only succeed) ----- */

static int trace_logging;

JNIEXPORT jboolean JNICALL Java_com_valmelix_locksmith_JNIUtils_wrapNativeFunctions(JNIEnv *env, jclass c, jboolean loadWrappers, jboolean useVfs)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_valmelix_locksmith_JNIUtils_setTraceLogging(JNIEnv *env, jclass c, jboolean on)
{
    trace_logging = on;
}

JNIEXPORT void JNICALL Java_com_valmelix_locksmith_JNIUtils_disableLazyLoad(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL Java_com_valmelix_locksmith_JNIUtils_disableCaching(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL Java_com_valmelix_locksmith_JNIUtils_disableForksafeMutex(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL Java_com_valmelix_locksmith_JNIUtils_enableRuntimeExec(JNIEnv *env, jclass c) {}

JNIEXPORT jboolean JNICALL Java_com_valmelix_locksmith_JNIUtils_removePackage(JNIEnv *env, jclass c, jstring p) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_valmelix_locksmith_JNIUtils_addPackage(JNIEnv *env, jclass c, jstring p) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_valmelix_locksmith_JNIUtils_addReadOnlyPackage(JNIEnv *env, jclass c, jstring p) { return JNI_TRUE; }

JNIEXPORT jboolean JNICALL Java_com_valmelix_locksmith_JNIUtils_setupVFSJails(JNIEnv *env, jclass c, jstring root, jstring libDir, jobjectArray dirs, jstring custom)
{
    return JNI_TRUE;
}

/* The key the wrapper hands over is kept; nothing here encrypts with it. */
static unsigned char *init_key;
static jsize init_key_len;

static jboolean keep_key(JNIEnv *env, jbyteArray buf, jint len)
{
    if (buf == NULL || len <= 0 || len > (*env)->GetArrayLength(env, buf))
        return JNI_FALSE;
    unsigned char *k = malloc(len);
    if (k == NULL)
        return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)k);
    free(init_key);
    init_key = k;
    init_key_len = len;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_valmelix_locksmith_JNIUtils_initKey___3BI(JNIEnv *env, jclass c, jbyteArray buf, jint len)
{
    return keep_key(env, buf, len);
}

JNIEXPORT jboolean JNICALL Java_com_valmelix_locksmith_JNIUtils_initKey___3BII(JNIEnv *env, jclass c, jbyteArray buf, jint len, jint commandLen)
{
    return keep_key(env, buf, len);
}

/* ----- JNIUtils: libraries ----- */

/* The wrapped System.loadLibrary: called from here, it binds the library to JNIUtils' loader. */
static void load_library(JNIEnv *env, jstring name)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID m = sys ? (*env)->GetStaticMethodID(env, sys, "loadLibrary", "(Ljava/lang/String;)V") : NULL;
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, sys, m, name);
}

JNIEXPORT void JNICALL Java_com_valmelix_locksmith_JNIUtils_loadWrapper(JNIEnv *env, jclass c, jstring name)
{
    load_library(env, name);
}

JNIEXPORT void JNICALL Java_com_valmelix_locksmith_JNIUtils_loadLibraryWrapper(JNIEnv *env, jclass c, jstring name)
{
    load_library(env, name);
}

/* All len bytes to fd; 0 when written, -1 (errno set) when a write fails. */
static int write_all(int fd, const void *buf, size_t len)
{
    for (size_t off = 0; off < len; ) {
        ssize_t n = write(fd, (const char *)buf + off, len - off);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        off += n;
    }
    return 0;
}

static int copy_fd(int in, int out)
{
    char buf[65536];
    ssize_t n;
    while ((n = read(in, buf, sizeof buf)) != 0) {
        if (n < 0) {
            if (errno == EINTR)
                continue;
            return -1;
        }
        if (write_all(out, buf, n) != 0)
            return -1;
    }
    return 0;
}

/* Nothing to patch without the VFS hooks: the "transformed" library is a copy of the source. */
JNIEXPORT jboolean JNICALL Java_com_valmelix_locksmith_JNIUtils_transformLib(JNIEnv *env, jclass c, jstring jsrc, jstring jdst)
{
    char *src = fp_string(env, jsrc), *dst = fp_string(env, jdst);
    int ok = 0;
    if (src != NULL && dst != NULL) {
        int in = open(src, O_RDONLY | O_CLOEXEC);
        if (in >= 0) {
            int out = open(dst, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0755);
            if (out >= 0) {
                ok = copy_fd(in, out) == 0;
                ok = (close(out) == 0) && ok;
                if (!ok)
                    unlink(dst);
            }
            close(in);
        }
    }
    free(src);
    free(dst);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ----- JNIUtils: paths and raw file work ----- */

JNIEXPORT jstring JNICALL Java_com_valmelix_locksmith_JNIUtils_getRealPath(JNIEnv *env, jclass c, jstring path)
{
    return path;
}

/* mkdir -p; true when the folder stands afterwards. */
JNIEXPORT jboolean JNICALL Java_com_valmelix_locksmith_JNIUtils_createRealDir(JNIEnv *env, jclass c, jstring jpath)
{
    char *path = fp_string(env, jpath);
    if (path == NULL || *path == 0) {
        free(path);
        return JNI_FALSE;
    }
    for (char *p = path + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(path, 0777);
            *p = '/';
        }
    }
    mkdir(path, 0777);
    struct stat st;
    int ok = stat(path, &st) == 0 && S_ISDIR(st.st_mode);
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_valmelix_locksmith_JNIUtils_fnPatchBypassRawRead(JNIEnv *env, jclass c, jstring jpath)
{
    char *path = fp_string(env, jpath);
    int fd = path ? open(path, O_RDONLY | O_CLOEXEC) : -1;
    free(path);
    if (fd < 0)
        return NULL;
    struct stat st;
    jbyteArray result = NULL;
    if (fstat(fd, &st) == 0 && !S_ISDIR(st.st_mode)) {
        if (st.st_size > 0x7fffffff) {
            fp_throw(env, "java/lang/RuntimeException", "rawRead doesn't support huge files!");
        } else {
            jsize size = (jsize)st.st_size;
            jbyte *buf = malloc(size ? size : 1);
            jsize off = 0;
            while (buf != NULL && off < size) {
                ssize_t n = read(fd, buf + off, size - off);
                if (n < 0 && errno == EINTR)
                    continue;
                if (n < 0)
                    break;
                if (n == 0) {
                    fp_throw(env, "java/lang/RuntimeException", "Weird error or race condition while reading in rawRead!");
                    break;
                }
                off += n;
            }
            if (buf != NULL && off == size)
                result = fp_bytes(env, buf, size);
            free(buf);
        }
    }
    close(fd);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_valmelix_locksmith_JNIUtils_fnPatchBypassRawWrite(JNIEnv *env, jclass c, jstring jpath, jbyteArray data)
{
    char *path = fp_string(env, jpath);
    int fd = path ? open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0666) : -1;
    free(path);
    if (fd < 0)
        return JNI_FALSE;
    int ok = data != NULL;
    if (ok) {
        jsize len = (*env)->GetArrayLength(env, data);
        jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
        ok = write_all(fd, buf, len) == 0;
        (*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
    }
    ok = (close(fd) == 0) && ok;
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Children before their parent; the root stays, and so does its own "lib" folder. Stops at the
 * first failure. Links are removed, never followed. */
static int clear_dir(const char *path, int root)
{
    struct stat st;
    if ((root ? stat(path, &st) : lstat(path, &st)) != 0)
        return root;
    if (S_ISDIR(st.st_mode)) {
        DIR *d = opendir(path);
        if (d == NULL)
            return 0;
        struct dirent *e;
        int ok = 1;
        while (ok && (e = readdir(d)) != NULL) {
            if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..") || (root && !strcmp(e->d_name, "lib")))
                continue;
            char *child;
            if (asprintf(&child, "%s/%s", path, e->d_name) < 0)
                ok = 0;
            else {
                ok = clear_dir(child, 0);
                free(child);
            }
        }
        closedir(d);
        if (!ok)
            return 0;
    }
    if (root)
        return 1;
    return (S_ISDIR(st.st_mode) ? rmdir(path) : unlink(path)) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_valmelix_locksmith_JNIUtils_fnPatchBypassClearData(JNIEnv *env, jclass c, jstring jpath)
{
    char *path = fp_string(env, jpath);
    int ok = path != NULL && clear_dir(path, 1);
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ----- JNIUtils: the tunnel's client credentials ----- */

static X509 *sentry_cert;
static EVP_PKEY *sentry_key;
static pthread_mutex_t sentry_lock = PTHREAD_MUTEX_INITIALIZER;

/* (DER certificate, PKCS#8 key) or, with isPkcs12, (PKCS#12, UTF-8 password): kept when they parse. */
JNIEXPORT jboolean JNICALL Java_com_valmelix_locksmith_JNIUtils_nativeSetupSentryCerts(JNIEnv *env, jclass c, jbyteArray cert, jbyteArray keyOrPassword, jboolean isPkcs12)
{
    X509 *x = NULL;
    EVP_PKEY *k = NULL;
    if (fp_parse_credentials(env, isPkcs12, cert, keyOrPassword, &x, &k, NULL) != 0)
        return JNI_FALSE;
    pthread_mutex_lock(&sentry_lock);
    X509_free(sentry_cert);
    EVP_PKEY_free(sentry_key);
    sentry_cert = x;
    sentry_key = k;
    pthread_mutex_unlock(&sentry_lock);
    return JNI_TRUE;
}

/* ----- JNIUtils: processes ----- */

/* A ParcelFileDescriptor owning fd, built the way adoptFd builds one. */
static jobject adopt_fd(JNIEnv *env, int fd)
{
    jclass fdc = (*env)->FindClass(env, "java/io/FileDescriptor");
    jclass pfdc = (*env)->FindClass(env, "android/os/ParcelFileDescriptor");
    if (fdc == NULL || pfdc == NULL)
        return NULL;
    jobject jfd = (*env)->NewObject(env, fdc, (*env)->GetMethodID(env, fdc, "<init>", "()V"));
    jfieldID f = (*env)->GetFieldID(env, fdc, "fd", "I");
    if (f == NULL) {
        (*env)->ExceptionClear(env);
        f = (*env)->GetFieldID(env, fdc, "descriptor", "I");
    }
    if (jfd == NULL || f == NULL)
        return NULL;
    (*env)->SetIntField(env, jfd, f, fd);
    jmethodID ctor = (*env)->GetMethodID(env, pfdc, "<init>", "(Ljava/io/FileDescriptor;)V");
    return ctor ? (*env)->NewObject(env, pfdc, ctor, jfd) : NULL;
}

static char **string_array(JNIEnv *env, jobjectArray a)
{
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    char **v = calloc(n + 1, sizeof *v);
    for (jsize i = 0; v != NULL && i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, a, i);
        v[i] = s ? fp_string(env, s) : strdup("");
        if (s)
            (*env)->DeleteLocalRef(env, s);
    }
    return v;
}

static void free_strings(char **v)
{
    for (char **p = v; p && *p; p++)
        free(*p);
    free(v);
}

/*
 * Starts argv[0] (looked up on PATH) with envp in dir. fds1[0] gets the write end of the child's
 * stdin, fds2[0] and fds3[0] the read ends of its stdout and stderr; with redirectErr stderr goes
 * to stdout and fds3[0] reads an empty stream. Returns the pid, or -errno when it can't start.
 */
JNIEXPORT jint JNICALL Java_com_valmelix_locksmith_JNIUtils_executeProcess(JNIEnv *env, jclass c, jobjectArray jargv, jobjectArray jenvp, jstring jdir,
        jobjectArray fds1, jobjectArray fds2, jobjectArray fds3, jboolean redirectErr)
{
    if (jargv == NULL || (*env)->GetArrayLength(env, jargv) == 0)
        return -EINVAL;
    char **argv = string_array(env, jargv), **envp = string_array(env, jenvp), *dir = fp_string(env, jdir);
    int in[2] = {-1, -1}, out[2] = {-1, -1}, err[2] = {-1, -1}, status[2] = {-1, -1};
    int result = -EIO;
    if (argv == NULL || envp == NULL || pipe2(in, O_CLOEXEC) || pipe2(out, O_CLOEXEC) || pipe2(err, O_CLOEXEC) || pipe2(status, O_CLOEXEC)) {
        result = -errno;
        goto done;
    }
    pid_t pid = fork();
    if (pid < 0) {
        result = -errno;
        goto done;
    }
    if (pid == 0) {
        /* child: only async-signal-safe calls from here on */
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        signal(SIGPIPE, SIG_DFL);
        int e = 0;
        if (dup2(in[0], 0) < 0 || dup2(out[1], 1) < 0 || dup2(redirectErr ? out[1] : err[1], 2) < 0)
            e = errno;
        if (!e && dir != NULL && chdir(dir) != 0)
            e = errno;
        if (!e) {
            /* every other descriptor but the status pipe, which closes itself on exec */
            long closed = -1;
#ifdef SYS_close_range
            if (status[1] == 3 || syscall(SYS_close_range, 3, status[1] - 1, 0) == 0)
                closed = syscall(SYS_close_range, status[1] + 1, ~0U, 0);
#endif
            for (int fd = 3, max = (int)sysconf(_SC_OPEN_MAX); closed != 0 && fd < max; fd++)
                if (fd != status[1])
                    close(fd);
            execvpe(argv[0], argv, envp);
            e = errno;
        }
        while (write(status[1], &e, sizeof e) < 0 && errno == EINTR)
            ;
        _exit(127);
    }
    close(status[1]);
    status[1] = -1;
    int e = 0;
    ssize_t n;
    while ((n = read(status[0], &e, sizeof e)) < 0 && errno == EINTR)
        ;
    if (n > 0) {
        /* exec failed: reap the child, hand nothing out */
        while (waitpid(pid, NULL, 0) < 0 && errno == EINTR)
            ;
        result = -(e ? e : EIO);
        goto done;
    }
    close(in[0]);
    close(out[1]);
    close(err[1]);
    in[0] = out[1] = err[1] = -1;
    jobject pin = adopt_fd(env, in[1]), pout = adopt_fd(env, out[0]), perr = adopt_fd(env, err[0]);
    if (pin == NULL || pout == NULL || perr == NULL) {
        kill(pid, SIGKILL);
        while (waitpid(pid, NULL, 0) < 0 && errno == EINTR)
            ;
        goto done;
    }
    in[1] = out[0] = err[0] = -1;
    (*env)->SetObjectArrayElement(env, fds1, 0, pin);
    (*env)->SetObjectArrayElement(env, fds2, 0, pout);
    (*env)->SetObjectArrayElement(env, fds3, 0, perr);
    result = pid;
done:
    for (int i = 0; i < 2; i++) {
        if (in[i] >= 0) close(in[i]);
        if (out[i] >= 0) close(out[i]);
        if (err[i] >= 0) close(err[i]);
        if (status[i] >= 0) close(status[i]);
    }
    free_strings(argv);
    free_strings(envp);
    free(dir);
    return result;
}

/* waitpid: the raw status goes into state.value (a final field, which JNI may set). */
JNIEXPORT jint JNICALL Java_com_valmelix_locksmith_JNIUtils_fpwaitpid(JNIEnv *env, jclass c, jint pid, jobject state, jint options)
{
    int st = 0;
    pid_t r;
    while ((r = waitpid(pid, &st, options)) < 0 && errno == EINTR)
        ;
    if (r < 0) {
        fp_throw_errno(env, "waitpid", errno);
        return -1;
    }
    if (r > 0 && state != NULL) {
        jclass mc = (*env)->GetObjectClass(env, state);
        jfieldID f = (*env)->GetFieldID(env, mc, "value", "I");
        if (f != NULL)
            (*env)->SetIntField(env, state, f, st);
    }
    return r;
}

JNIEXPORT void JNICALL Java_com_valmelix_locksmith_JNIUtils_fpkill(JNIEnv *env, jclass c, jint pid, jint sig)
{
    if (kill(pid, sig) != 0)
        fp_throw_errno(env, "kill", errno);
}

/* ----- RemoteLogger: lines in logcat's threadtime form on the descriptor LogService handed ----- */

static int log_fd = -1;
static int no_log;
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL Java_com_valmelix_logger_RemoteLogger_nativeSetLogFD(JNIEnv *env, jclass c, jint fd)
{
    pthread_mutex_lock(&log_lock);
    log_fd = fd;
    pthread_mutex_unlock(&log_lock);
}

JNIEXPORT void JNICALL Java_com_valmelix_logger_RemoteLogger_nativeSetNoLog(JNIEnv *env, jclass c, jboolean nologs)
{
    no_log = nologs;
}

/* Returns the bytes written, the message's length when logging is off, -EBADF without a descriptor. */
JNIEXPORT jint JNICALL Java_com_valmelix_logger_RemoteLogger_nativeLog(JNIEnv *env, jclass c, jint prio, jstring jtag, jstring jmsg)
{
    if (jmsg == NULL) {
        fp_throw(env, "java/lang/NullPointerException", "msg == null");
        return -1;
    }
    char *tag = fp_string(env, jtag), *msg = fp_string(env, jmsg);
    int result;
    if (msg == NULL) {
        result = -ENOMEM;
    } else if (no_log) {
        result = (int)strlen(msg);
    } else {
        struct timeval tv;
        struct tm tm;
        gettimeofday(&tv, NULL);
        localtime_r(&tv.tv_sec, &tm);
        static const char levels[] = "??VDIWEF";
        char *line;
        int len = asprintf(&line, "%02d-%02d %02d:%02d:%02d.%03d %5d %5d %c %s: %s\n", tm.tm_mon + 1, tm.tm_mday,
                           tm.tm_hour, tm.tm_min, tm.tm_sec, (int)(tv.tv_usec / 1000), (int)getpid(), (int)syscall(SYS_gettid),
                           prio >= 2 && prio <= 7 ? levels[prio] : '?', tag ? tag : "", msg);
        pthread_mutex_lock(&log_lock);
        if (len < 0) {
            result = -ENOMEM;
        } else if (log_fd < 0) {
            result = -EBADF;
        } else {
            result = write_all(log_fd, line, len) == 0 ? len : -errno;
        }
        pthread_mutex_unlock(&log_lock);
        if (len >= 0)
            free(line);
    }
    free(tag);
    free(msg);
    return result;
}

/* ----- Gen2RecordMediaFile: the recording's files and its copy into the destination ----- */

JNIEXPORT jint JNICALL Java_com_valmelix_transformer_wrapper_media_Gen2RecordMediaFile_nativeCreateFile(JNIEnv *env, jclass c, jstring jpath, jboolean jailed)
{
    char *path = fp_string(env, jpath);
    int fd = path ? open(path, O_RDWR | O_CREAT | O_CLOEXEC, 0600) : -1;
    free(path);
    return fd;
}

JNIEXPORT jboolean JNICALL Java_com_valmelix_transformer_wrapper_media_Gen2RecordMediaFile_nativeUnlinkFile(JNIEnv *env, jclass c, jstring jpath, jboolean jailed)
{
    char *path = fp_string(env, jpath);
    int ok = path != NULL && unlink(path) == 0;
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int stopped, interrupted;
} stop_signal;

JNIEXPORT jlong JNICALL Java_com_valmelix_transformer_wrapper_media_Gen2RecordMediaFile_00024RecordStopSignal_nativeInit(JNIEnv *env, jobject o)
{
    stop_signal *s = calloc(1, sizeof *s);
    if (s == NULL)
        return 0;
    pthread_mutex_init(&s->lock, NULL);
    pthread_cond_init(&s->cond, NULL);
    return (jlong)(intptr_t)s;
}

static void signal_set(jlong handle, int interrupt)
{
    stop_signal *s = (stop_signal *)(intptr_t)handle;
    pthread_mutex_lock(&s->lock);
    if (interrupt)
        s->interrupted = 1;
    else
        s->stopped = 1;
    pthread_cond_broadcast(&s->cond);
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_com_valmelix_transformer_wrapper_media_Gen2RecordMediaFile_00024RecordStopSignal_nativeStop(JNIEnv *env, jobject o, jlong h)
{
    signal_set(h, 0);
}

JNIEXPORT void JNICALL Java_com_valmelix_transformer_wrapper_media_Gen2RecordMediaFile_00024RecordStopSignal_nativeInterrupt(JNIEnv *env, jobject o, jlong h)
{
    signal_set(h, 1);
}

JNIEXPORT void JNICALL Java_com_valmelix_transformer_wrapper_media_Gen2RecordMediaFile_00024RecordStopSignal_nativeDeinit(JNIEnv *env, jobject o, jlong h)
{
    stop_signal *s = (stop_signal *)(intptr_t)h;
    pthread_cond_destroy(&s->cond);
    pthread_mutex_destroy(&s->lock);
    free(s);
}

static int interrupted(stop_signal *s)
{
    if (s == NULL)
        return 0;
    pthread_mutex_lock(&s->lock);
    int i = s->interrupted;
    pthread_mutex_unlock(&s->lock);
    return i;
}

/* As Gen1 does it: empty the destination, wait for the recorder to stop, then copy the recording
 * from its start. An interrupt ends the wait or the copy (nothing is copied if it comes first). */
JNIEXPORT void JNICALL Java_com_valmelix_transformer_wrapper_media_Gen2RecordMediaFile_nativeCopy(JNIEnv *env, jclass c, jint dest, jboolean destJailed,
        jint src, jboolean srcJailed, jlong handle)
{
    stop_signal *s = (stop_signal *)(intptr_t)handle;
    if (ftruncate(dest, 0) != 0)
        return;
    if (s != NULL) {
        pthread_mutex_lock(&s->lock);
        while (!s->stopped && !s->interrupted)
            pthread_cond_wait(&s->cond, &s->lock);
        pthread_mutex_unlock(&s->lock);
    }
    char buf[65536];
    off_t pos = 0;
    while (!interrupted(s)) {
        ssize_t n = pread(src, buf, sizeof buf, pos);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            break;
        for (ssize_t off = 0; off < n; ) {
            ssize_t w = pwrite(dest, buf + off, n - off, pos + off);
            if (w < 0 && errno == EINTR)
                continue;
            if (w <= 0)
                return;
            off += w;
        }
        pos += n;
    }
}
