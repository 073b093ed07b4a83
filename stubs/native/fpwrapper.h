/* Shared by the C files that stand in for the wrapper's native library (see fpwrapper.c). */
#ifndef FPWRAPPER_H
#define FPWRAPPER_H

#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openssl/evp.h>
#include <openssl/x509.h>

void fp_throw(JNIEnv *env, const char *cls, const char *msg);
void fp_throw_errno(JNIEnv *env, const char *what, int err);
char *fp_string(JNIEnv *env, jstring s);
jbyteArray fp_bytes(JNIEnv *env, const void *p, jsize len);
/* Client credentials from (DER cert, PKCS#8 key) or, with isPkcs12, (PKCS#12, password bytes).
 * 0 on success; chain (may be NULL) receives the PKCS#12's extra certificates. */
int fp_parse_credentials(JNIEnv *env, jboolean isPkcs12, jbyteArray cert, jbyteArray keyOrPassword,
                         X509 **x, EVP_PKEY **k, STACK_OF(X509) **chain);

#endif
