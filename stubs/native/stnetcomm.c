/*
 * Stand-in for libSTReadCard, the maker's native library behind
 * com.ralvivan.readcard.ndk.stnetcomm. Only Connect, the native that CardReader calls, is here.
 *
 * Connect opens TCP to sIP:port within waitseconds (JNI_FALSE when it can't), says hello and then
 * relays each request of the reading server to the matching stnetcomm callback and the answer
 * back, until the server sends a result or an error (JNI_TRUE) or goes quiet for waitseconds.
 *
 * Every frame, both ways: one type byte, a four-byte big-endian payload length, the payload.
 * Integers in payloads are four bytes big-endian.
 *   library -> server  'H' versionnum                        hello
 *   server -> library  'V' version              -> OnSetVersion,          answer 'v' 0 or 1
 *                      'T' iprocess, data        -> OnReceiveCallBack,    answer 't' bytes
 *                      'F' blockindex            -> OnGetFileCallBack,    answer 'f' bytes
 *                      'A'                       -> OnGetFileCallBackAll, answer 'a' bytes
 *                      'R' headlen, head, ilen, keylen, authkey, data -> OnReceiveResult, end
 *                      'E' error, readcardno     -> OnReceiveError, end
 * A callback that throws or returns null is answered with no bytes.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

static int open_socket(const char *host, int port, int seconds)
{
    struct addrinfo hints, *found, *p;
    char service[16];
    int fd = -1;

    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &found) != 0)
        return -1;
    for (p = found; p != NULL && fd < 0; p = p->ai_next) {
        int error = 0;
        socklen_t length = sizeof error;
        struct pollfd waiting;

        fd = socket(p->ai_family, p->ai_socktype, p->ai_protocol);
        if (fd < 0)
            continue;
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
        if (connect(fd, p->ai_addr, p->ai_addrlen) != 0) {
            waiting.fd = fd;
            waiting.events = POLLOUT;
            if (errno != EINPROGRESS || poll(&waiting, 1, seconds * 1000) != 1
                || getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &length) != 0 || error != 0) {
                close(fd);
                fd = -1;
                continue;
            }
        }
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    }
    freeaddrinfo(found);
    if (fd >= 0) {
        struct timeval timeout = { seconds, 0 };
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    }
    return fd;
}

static int read_full(int fd, unsigned char *buffer, uint32_t length)
{
    while (length > 0) {
        ssize_t n = read(fd, buffer, length);
        if (n <= 0)
            return -1;
        buffer += n;
        length -= (uint32_t) n;
    }
    return 0;
}

static uint32_t get32(const unsigned char *p)
{
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static void put32(unsigned char *p, uint32_t value)
{
    p[0] = (unsigned char) (value >> 24);
    p[1] = (unsigned char) (value >> 16);
    p[2] = (unsigned char) (value >> 8);
    p[3] = (unsigned char) value;
}

static int send_frame(int fd, char type, const unsigned char *payload, uint32_t length)
{
    unsigned char head[5];

    head[0] = (unsigned char) type;
    put32(head + 1, length);
    if (write(fd, head, 5) != 5)
        return -1;
    return length == 0 || write(fd, payload, length) == (ssize_t) length ? 0 : -1;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *data, uint32_t length)
{
    jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) data);
    return array;
}

/* Answers a request with the bytes that a callback returned. */
static int answer(JNIEnv *env, int fd, char type, jobject returned)
{
    jbyteArray array = (jbyteArray) returned;
    jsize length = 0;
    jbyte *bytes = NULL;
    int status;

    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        array = NULL;
    }
    if (array != NULL) {
        length = (*env)->GetArrayLength(env, array);
        bytes = (*env)->GetByteArrayElements(env, array, NULL);
    }
    status = send_frame(fd, type, (const unsigned char *) bytes, (uint32_t) length);
    if (bytes != NULL)
        (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    return status;
}

JNIEXPORT jboolean JNICALL Java_com_ralvivan_readcard_ndk_stnetcomm_Connect(JNIEnv *env, jobject self,
        jint waitseconds, jstring sIP, jint port, jstring username, jstring userpass, jstring userqx,
        jint versionnum, jbyteArray key, jboolean isJiaMi, jint count)
{
    jclass comm = (*env)->GetObjectClass(env, self);
    unsigned char head[5], hello[4];
    const char *host;
    int fd, done = 0;

    if (sIP == NULL)
        return JNI_FALSE;
    host = (*env)->GetStringUTFChars(env, sIP, NULL);
    fd = open_socket(host, port, waitseconds);
    (*env)->ReleaseStringUTFChars(env, sIP, host);
    if (fd < 0)
        return JNI_FALSE;
    put32(hello, (uint32_t) versionnum);
    if (send_frame(fd, 'H', hello, 4) != 0)
        done = 1;
    while (!done && read_full(fd, head, 5) == 0) {
        uint32_t length = get32(head + 1);
        unsigned char *payload = malloc(length + 1);
        jmethodID method;

        if (payload == NULL || read_full(fd, payload, length) != 0) {
            free(payload);
            break;
        }
        switch (head[0]) {
        case 'V': {
            unsigned char agreed;
            method = (*env)->GetStaticMethodID(env, comm, "OnSetVersion", "(I)Z");
            agreed = (*env)->CallStaticBooleanMethod(env, comm, method, (jint) get32(payload)) ? 1 : 0;
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
                agreed = 0;
            }
            done = send_frame(fd, 'v', &agreed, 1) != 0;
            break;
        }
        case 'T': {
            jbyteArray data = to_java(env, payload + 4, length - 4);
            method = (*env)->GetStaticMethodID(env, comm, "OnReceiveCallBack", "([BII)[B");
            done = answer(env, fd, 't', (*env)->CallStaticObjectMethod(env, comm, method, data,
                    (jint) (length - 4), (jint) get32(payload))) != 0;
            (*env)->DeleteLocalRef(env, data);
            break;
        }
        case 'F':
            method = (*env)->GetStaticMethodID(env, comm, "OnGetFileCallBack", "(I)[B");
            done = answer(env, fd, 'f', (*env)->CallStaticObjectMethod(env, comm, method, (jint) get32(payload))) != 0;
            break;
        case 'A':
            method = (*env)->GetStaticMethodID(env, comm, "OnGetFileCallBackAll", "()[B");
            done = answer(env, fd, 'a', (*env)->CallStaticObjectMethod(env, comm, method)) != 0;
            break;
        case 'R': {
            uint32_t headlen = get32(payload);
            uint32_t ilen = get32(payload + 4 + headlen);
            uint32_t keylen = get32(payload + 8 + headlen);
            uint32_t start = 12 + headlen + keylen;
            jbyteArray bhead = to_java(env, payload + 4, headlen);
            jbyteArray authkey = to_java(env, payload + 12 + headlen, keylen);
            jbyteArray data = to_java(env, payload + start, length - start);
            method = (*env)->GetStaticMethodID(env, comm, "OnReceiveResult", "([BI[B[B)V");
            (*env)->CallStaticVoidMethod(env, comm, method, bhead, (jint) ilen, data, authkey);
            done = 1;
            break;
        }
        case 'E':
            method = (*env)->GetStaticMethodID(env, comm, "OnReceiveError", "(II)V");
            (*env)->CallStaticVoidMethod(env, comm, method, (jint) get32(payload), (jint) get32(payload + 4));
            done = 1;
            break;
        default:
            done = 1;
        }
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        free(payload);
    }
    close(fd);
    return JNI_TRUE;
}
