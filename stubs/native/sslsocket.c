/*
 * Stands in for the OpenSSL part of the wrapper's native library: the natives of
 * com.elrero.opensslwrapper.SSLSocket, done with the system's OpenSSL. The socket's `ssl` field
 * holds a connection record; the client presents the certificate it is handed, the server's chain
 * is handed back for the Java side's trust manager to judge (OpenSSL checks it against the system
 * store only to report the error of the saved certificate).
 */
#define _GNU_SOURCE
#include "fpwrapper.h"

#include <arpa/inet.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <openssl/err.h>
#include <openssl/pkcs12.h>
#include <openssl/ssl.h>

#if OPENSSL_VERSION_NUMBER >= 0x30000000L
#define PEER_CERT SSL_get1_peer_certificate
#else
#define PEER_CERT SSL_get_peer_certificate
#endif

typedef struct {
    pthread_mutex_t lock;
    SSL_CTX *ctx;
    SSL *ssl;
    int fd;
    int busy;       /* reads and writes under way */
    int closing;    /* closed while busy: the last of them frees the connection */
    int timeout;    /* SO_TIMEOUT, ms */
    unsigned char *saved;  /* the server's certificate (DER) from the last handshake */
    int saved_len;
    int saved_err;  /* the first X509_V_ERR_* OpenSSL's own check of the chain met */
} conn_t;

static jfieldID ssl_field(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "ssl", "J");
}

static conn_t *get_conn(JNIEnv *env, jobject self)
{
    return (conn_t *)(intptr_t)(*env)->GetLongField(env, self, ssl_field(env, self));
}

int fp_parse_credentials(JNIEnv *env, jboolean isPkcs12, jbyteArray cert, jbyteArray keyOrPassword,
                         X509 **x, EVP_PKEY **k, STACK_OF(X509) **chain)
{
    if (cert == NULL || keyOrPassword == NULL)
        return -1;
    jsize n = (*env)->GetArrayLength(env, cert), m = (*env)->GetArrayLength(env, keyOrPassword);
    unsigned char *a = malloc(n + 1), *b = malloc(m + 1);
    int rc = -1;
    if (a != NULL && b != NULL) {
        (*env)->GetByteArrayRegion(env, cert, 0, n, (jbyte *)a);
        (*env)->GetByteArrayRegion(env, keyOrPassword, 0, m, (jbyte *)b);
        b[m] = 0;
        const unsigned char *p = a, *q = b;
        if (isPkcs12) {
            PKCS12 *p12 = d2i_PKCS12(NULL, &p, n);
            if (p12 != NULL && PKCS12_parse(p12, (const char *)b, k, x, chain) == 1)
                rc = 0;
            PKCS12_free(p12);
        } else {
            *x = d2i_X509(NULL, &p, n);
            *k = d2i_AutoPrivateKey(NULL, &q, m);
            rc = 0;
        }
        if (rc == 0 && (*x == NULL || *k == NULL || X509_check_private_key(*x, *k) != 1)) {
            X509_free(*x);
            EVP_PKEY_free(*k);
            if (chain != NULL && *chain != NULL)
                sk_X509_pop_free(*chain, X509_free);
            *x = NULL;
            *k = NULL;
            rc = -1;
        }
    }
    OPENSSL_cleanse(b, m + 1);
    free(a);
    free(b);
    ERR_clear_error();
    return rc;
}

/* Records the server's certificate and the first error OpenSSL's check met; lets the handshake go on. */
static int verify_cb(int ok, X509_STORE_CTX *store)
{
    SSL *ssl = X509_STORE_CTX_get_ex_data(store, SSL_get_ex_data_X509_STORE_CTX_idx());
    conn_t *c = SSL_get_app_data(ssl);
    if (!ok && c->saved_err == 0)
        c->saved_err = X509_STORE_CTX_get_error(store);
    X509 *x = X509_STORE_CTX_get_current_cert(store);
    if (X509_STORE_CTX_get_error_depth(store) == 0 && c->saved == NULL && x != NULL) {
        unsigned char *der = NULL;
        int len = i2d_X509(x, &der);
        if (len > 0) {
            c->saved = der;
            c->saved_len = len;
        }
    }
    return 1;
}

static void set_timeout(int fd, int ms)
{
    struct timeval tv = { ms / 1000, (ms % 1000) * 1000 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
}

/* Binds only to an address or port the caller chose ("localhost" with port 0 is the default). */
static int bind_local(int fd, int family, const char *local, int port)
{
    if (port <= 0 && (local == NULL || !strcmp(local, "localhost")))
        return 0;
    struct addrinfo hints = {0}, *res;
    char ps[16];
    snprintf(ps, sizeof ps, "%d", port > 0 ? port : 0);
    hints.ai_family = family;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_PASSIVE | AI_NUMERICSERV;
    if (getaddrinfo(local, ps, &hints, &res) != 0)
        return -1;
    int r = bind(fd, res->ai_addr, res->ai_addrlen);
    freeaddrinfo(res);
    return r;
}

static int connect_timeout(int fd, const struct sockaddr *sa, socklen_t len, int ms)
{
    int flags = fcntl(fd, F_GETFL);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    int r = connect(fd, sa, len);
    if (r < 0 && (errno == EINPROGRESS || errno == EINTR)) {
        struct pollfd p = { fd, POLLOUT, 0 };
        do
            r = poll(&p, 1, ms > 0 ? ms : -1);
        while (r < 0 && errno == EINTR);
        int err = 0;
        socklen_t el = sizeof err;
        if (r == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) == 0 && err == 0)
            r = 0;
        else
            r = -1;
    }
    fcntl(fd, F_SETFL, flags);
    return r;
}

static int tcp_connect(const char *host, int port, const char *local, int localPort, int ms)
{
    struct addrinfo hints = {0}, *res;
    char ps[16];
    snprintf(ps, sizeof ps, "%d", port);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_NUMERICSERV;
    if (getaddrinfo(host, ps, &hints, &res) != 0)
        return -1;
    int fd = -1;
    for (struct addrinfo *ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0)
            continue;
        if (bind_local(fd, ai->ai_family, local, localPort) == 0 && connect_timeout(fd, ai->ai_addr, ai->ai_addrlen, ms) == 0)
            break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

/* Frees the TLS session and the socket; the record and the saved certificate stay. */
static void drop_session(conn_t *c)
{
    if (c->ssl != NULL)
        SSL_free(c->ssl);
    if (c->ctx != NULL)
        SSL_CTX_free(c->ctx);
    if (c->fd >= 0)
        close(c->fd);
    c->ssl = NULL;
    c->ctx = NULL;
    c->fd = -1;
    c->closing = 0;
}

static int is_ip(const char *host)
{
    unsigned char buf[sizeof(struct in6_addr)];
    return inet_pton(AF_INET, host, buf) == 1 || inet_pton(AF_INET6, host, buf) == 1;
}

/*
 * Connects and shakes hands. tls=false holds the connection to TLS 1.2 (the forced case);
 * tls=true lets OpenSSL pick any version it allows. The client certificate is (DER cert, PKCS#8
 * key) or, with isPkcs12, (PKCS#12, password). The pool ticket has no meaning for a plain OpenSSL
 * connection and is not used. Returns 1 when connected; -1 when the TCP connection failed, -2
 * when the handshake failed, -3 when the client certificate can't be used.
 */
JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeConnect(JNIEnv *env, jobject self, jboolean tls, jstring jhost, jint port,
        jstring jlocal, jint localPort, jboolean isPkcs12, jbyteArray kchain, jbyteArray pkey, jint soTimeout,
        jboolean ticketExpected, jbyteArray ticket)
{
    if (jhost == NULL) {
        fp_throw(env, "java/lang/NullPointerException", "host == null");
        return 0;
    }
    conn_t *c = get_conn(env, self);
    if (c == NULL) {
        c = calloc(1, sizeof *c);
        if (c == NULL) {
            fp_throw(env, "java/lang/OutOfMemoryError", "SSLSocket");
            return 0;
        }
        pthread_mutex_init(&c->lock, NULL);
        c->fd = -1;
        (*env)->SetLongField(env, self, ssl_field(env, self), (jlong)(intptr_t)c);
    }
    pthread_mutex_lock(&c->lock);
    if (c->busy) {
        pthread_mutex_unlock(&c->lock);
        fp_throw(env, "java/io/IOException", "socket in use");
        return 0;
    }
    drop_session(c);
    OPENSSL_free(c->saved);
    c->saved = NULL;
    c->saved_len = 0;
    c->saved_err = 0;
    c->timeout = soTimeout;

    X509 *cert = NULL;
    EVP_PKEY *key = NULL;
    STACK_OF(X509) *extra = NULL;
    char *host = fp_string(env, jhost), *local = fp_string(env, jlocal);
    int rc = -3;
    if (kchain != NULL && fp_parse_credentials(env, isPkcs12, kchain, pkey, &cert, &key, &extra) != 0)
        goto out;
    rc = -2;
    c->ctx = SSL_CTX_new(TLS_client_method());
    if (c->ctx == NULL)
        goto out;
    if (!tls) {
        SSL_CTX_set_min_proto_version(c->ctx, TLS1_2_VERSION);
        SSL_CTX_set_max_proto_version(c->ctx, TLS1_2_VERSION);
    }
#ifdef SSL_OP_IGNORE_UNEXPECTED_EOF
    SSL_CTX_set_options(c->ctx, SSL_OP_IGNORE_UNEXPECTED_EOF);
#endif
    SSL_CTX_set_default_verify_paths(c->ctx);
    SSL_CTX_set_verify(c->ctx, SSL_VERIFY_PEER, verify_cb);
    if (cert != NULL) {
        if (SSL_CTX_use_certificate(c->ctx, cert) != 1 || SSL_CTX_use_PrivateKey(c->ctx, key) != 1) {
            rc = -3;
            goto out;
        }
        while (extra != NULL && sk_X509_num(extra) > 0)
            SSL_CTX_add_extra_chain_cert(c->ctx, sk_X509_shift(extra));
    }
    rc = -1;
    c->fd = tcp_connect(host, port, local, localPort, soTimeout);
    if (c->fd < 0)
        goto out;
    set_timeout(c->fd, soTimeout);
    rc = -2;
    c->ssl = SSL_new(c->ctx);
    if (c->ssl == NULL)
        goto out;
    SSL_set_app_data(c->ssl, c);
    SSL_set_fd(c->ssl, c->fd);
    if (!is_ip(host))
        SSL_set_tlsext_host_name(c->ssl, host);
    if (SSL_connect(c->ssl) == 1)
        rc = 1;
out:
    if (rc != 1)
        drop_session(c);
    ERR_clear_error();
    X509_free(cert);
    EVP_PKEY_free(key);
    sk_X509_pop_free(extra, X509_free);
    free(host);
    free(local);
    pthread_mutex_unlock(&c->lock);
    return rc;
}

/* A read or write holds the connection so a close from another thread can't free it meanwhile. */
static SSL *op_begin(JNIEnv *env, conn_t *c)
{
    SSL *s = NULL;
    if (c != NULL) {
        pthread_mutex_lock(&c->lock);
        if (c->ssl != NULL && !c->closing) {
            c->busy++;
            s = c->ssl;
        }
        pthread_mutex_unlock(&c->lock);
    }
    if (s == NULL && env != NULL)
        fp_throw(env, "java/net/SocketException", "Socket is closed");
    return s;
}

static void op_end(conn_t *c)
{
    pthread_mutex_lock(&c->lock);
    if (--c->busy == 0 && c->closing)
        drop_session(c);
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeClose(JNIEnv *env, jobject self)
{
    conn_t *c = get_conn(env, self);
    if (c == NULL)
        return;
    pthread_mutex_lock(&c->lock);
    if (c->ssl != NULL && !c->closing) {
        if (c->busy == 0) {
            SSL_shutdown(c->ssl);
            drop_session(c);
        } else {
            /* wakes the blocked read or write; the last one out frees the session */
            c->closing = 1;
            shutdown(c->fd, SHUT_RDWR);
        }
    }
    ERR_clear_error();
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeDeallocate(JNIEnv *env, jobject self)
{
    conn_t *c = get_conn(env, self);
    if (c == NULL)
        return;
    drop_session(c);
    OPENSSL_free(c->saved);
    pthread_mutex_destroy(&c->lock);
    free(c);
    (*env)->SetLongField(env, self, ssl_field(env, self), 0);
}

static int conn_fd(JNIEnv *env, conn_t *c)
{
    if (c == NULL || c->fd < 0 || c->closing) {
        fp_throw(env, "java/io/IOException", "Socket is closed");
        return -1;
    }
    return c->fd;
}

JNIEXPORT void JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeSetSoLinger(JNIEnv *env, jobject self, jboolean on, jint linger)
{
    int fd = conn_fd(env, get_conn(env, self));
    struct linger l = { on ? 1 : 0, linger };
    if (fd >= 0 && setsockopt(fd, SOL_SOCKET, SO_LINGER, &l, sizeof l) != 0)
        fp_throw_errno(env, "setsockopt(SO_LINGER)", errno);
}

/* -1 when SO_LINGER is off, as Socket.getSoLinger() has it. */
JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetSoLinger(JNIEnv *env, jobject self)
{
    int fd = conn_fd(env, get_conn(env, self));
    struct linger l;
    socklen_t len = sizeof l;
    if (fd < 0)
        return -1;
    if (getsockopt(fd, SOL_SOCKET, SO_LINGER, &l, &len) != 0) {
        fp_throw_errno(env, "getsockopt(SO_LINGER)", errno);
        return -1;
    }
    return l.l_onoff ? l.l_linger : -1;
}

JNIEXPORT void JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeSetSoTimeout(JNIEnv *env, jobject self, jint ms)
{
    conn_t *c = get_conn(env, self);
    int fd = conn_fd(env, c);
    if (fd >= 0) {
        set_timeout(fd, ms);
        c->timeout = ms;
    }
}

JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetSoTimeout(JNIEnv *env, jobject self)
{
    conn_t *c = get_conn(env, self);
    return conn_fd(env, c) >= 0 ? c->timeout : 0;
}

static jbyteArray der_array(JNIEnv *env, X509 *x)
{
    unsigned char *der = NULL;
    int len = i2d_X509(x, &der);
    jbyteArray a = len > 0 ? fp_bytes(env, der, len) : NULL;
    OPENSSL_free(der);
    return a;
}

/* The server's chain as DER, its own certificate first. */
JNIEXPORT jobjectArray JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetServerCertChain(JNIEnv *env, jobject self)
{
    conn_t *c = get_conn(env, self);
    SSL *s = op_begin(env, c);
    if (s == NULL)
        return NULL;
    jobjectArray result = NULL;
    STACK_OF(X509) *chain = SSL_get_peer_cert_chain(s);
    if (chain == NULL) {
        fp_throw(env, "java/io/IOException", "no server certificate");
    } else {
        int n = sk_X509_num(chain);
        result = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[B"), NULL);
        for (int i = 0; result != NULL && i < n; i++) {
            jbyteArray a = der_array(env, sk_X509_value(chain, i));
            (*env)->SetObjectArrayElement(env, result, i, a);
            (*env)->DeleteLocalRef(env, a);
        }
    }
    op_end(c);
    return result;
}

/* SHA-1 of the DER, upper-case hex when hex is set. */
static jobject thumbprint(JNIEnv *env, const unsigned char *der, int len, int hex)
{
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int mdlen = 0;
    if (der == NULL || EVP_Digest(der, len, md, &mdlen, EVP_sha1(), NULL) != 1)
        return NULL;
    if (!hex)
        return fp_bytes(env, md, mdlen);
    char s[2 * EVP_MAX_MD_SIZE + 1];
    for (unsigned int i = 0; i < mdlen; i++)
        sprintf(s + 2 * i, "%02X", md[i]);
    s[2 * mdlen] = 0;
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetServerCertThumbprint(JNIEnv *env, jobject self)
{
    conn_t *c = get_conn(env, self);
    SSL *s = op_begin(env, c);
    if (s == NULL)
        return NULL;
    jobject result = NULL;
    X509 *x = PEER_CERT(s);
    if (x != NULL) {
        unsigned char *der = NULL;
        int len = i2d_X509(x, &der);
        result = len > 0 ? thumbprint(env, der, len, 1) : NULL;
        OPENSSL_free(der);
        X509_free(x);
    }
    op_end(c);
    return result;
}

static int io_error(JNIEnv *env, SSL *s, int r, const char *what)
{
    int e = SSL_get_error(s, r), err = errno;
    ERR_clear_error();
    /* without env (nativeWrite) the result alone reports the failure */
    if (env == NULL || e == SSL_ERROR_ZERO_RETURN || (e == SSL_ERROR_SYSCALL && err == 0))
        return -1;
    if (e == SSL_ERROR_WANT_READ || e == SSL_ERROR_WANT_WRITE)
        fp_throw(env, "java/net/SocketTimeoutException", "Read timed out");
    else if (e == SSL_ERROR_SYSCALL)
        fp_throw_errno(env, what, err);
    else
        fp_throw(env, "java/io/IOException", what);
    return -1;
}

/* Up to howMany bytes into buf[offset..]; -1 at the end of the stream. */
JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeReadArray(JNIEnv *env, jobject self, jbyteArray buf, jint offset, jint howMany)
{
    conn_t *c = get_conn(env, self);
    SSL *s = op_begin(env, c);
    if (s == NULL)
        return -1;
    char tmp[16384];
    int want = howMany < (int)sizeof tmp ? howMany : (int)sizeof tmp;
    int r = want > 0 ? SSL_read(s, tmp, want) : 0;
    if (r > 0)
        (*env)->SetByteArrayRegion(env, buf, offset, r, (jbyte *)tmp);
    else if (want > 0)
        r = io_error(env, s, r, "SSL_read");
    op_end(c);
    return r;
}

static int write_bytes(JNIEnv *env, conn_t *c, const char *data, int len)
{
    SSL *s = op_begin(env, c);
    if (s == NULL)
        return -1;
    int r = len > 0 ? SSL_write(s, data, len) : 0;
    if (r <= 0 && len > 0) {
        io_error(env, s, r, "SSL_write");
        r = -1;
    }
    op_end(c);
    return r;
}

JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeWriteArray(JNIEnv *env, jobject self, jbyteArray buf, jint offset, jint howMany)
{
    char tmp[16384];
    int len = howMany < (int)sizeof tmp ? howMany : (int)sizeof tmp;
    if (len > 0)
        (*env)->GetByteArrayRegion(env, buf, offset, len, (jbyte *)tmp);
    if ((*env)->ExceptionCheck(env))
        return -1;
    return write_bytes(env, get_conn(env, self), tmp, len);
}

/* One byte; 1 when written, -1 otherwise (the stream turns that into an IOException). */
JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeWrite(JNIEnv *env, jobject self, jint value)
{
    char b = (char)value;
    int r = write_bytes(NULL, get_conn(env, self), &b, 1);
    return r == 1 ? 1 : -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetSavedServerCert(JNIEnv *env, jobject self)
{
    conn_t *c = get_conn(env, self);
    return c != NULL && c->saved != NULL ? fp_bytes(env, c->saved, c->saved_len) : NULL;
}

JNIEXPORT jint JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetSavedCertError(JNIEnv *env, jobject self)
{
    conn_t *c = get_conn(env, self);
    return c != NULL ? c->saved_err : 0;
}

JNIEXPORT jstring JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetSavedServerCertThumbprintAsString(JNIEnv *env, jobject self)
{
    conn_t *c = get_conn(env, self);
    return c != NULL ? thumbprint(env, c->saved, c->saved_len, 1) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_elrero_opensslwrapper_SSLSocket_nativeGetSavedServerCertThumbprintAsBytes(JNIEnv *env, jobject self)
{
    conn_t *c = get_conn(env, self);
    return c != NULL ? thumbprint(env, c->saved, c->saved_len, 0) : NULL;
}
