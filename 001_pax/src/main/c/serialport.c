/*
 * Native part of com.pax.serialport.SerialPortPax: opens a serial device and sets its line
 * (baud rate, data bits, parity, stop bits) with termios in raw mode, handing the descriptor to
 * Java as a java.io.FileDescriptor; close() closes it and marks the FileDescriptor invalid, so the
 * streams that share it do not close the number a second time.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baud)
{
    switch (baud) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
#ifdef B460800
    case 460800: return B460800;
#endif
#ifdef B921600
    case 921600: return B921600;
#endif
    default: return (speed_t) -1;
    }
}

/* Returns 0 when the line is set, -1 when a setting is not supported or tcsetattr fails. */
static int set_line(int fd, jint baud, jint dataBits, jint parity, jint stopBits)
{
    struct termios cfg;
    speed_t speed = to_speed(baud);

    if (speed == (speed_t) -1 || tcgetattr(fd, &cfg) != 0) {
        return -1;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);

    cfg.c_cflag &= ~CSIZE;
    switch (dataBits) {
    case 5: cfg.c_cflag |= CS5; break;
    case 6: cfg.c_cflag |= CS6; break;
    case 7: cfg.c_cflag |= CS7; break;
    case 8: cfg.c_cflag |= CS8; break;
    default: return -1;
    }

    switch (parity) {
    case 'N': case 'n':
        cfg.c_cflag &= ~PARENB;
        cfg.c_iflag &= ~INPCK;
        break;
    case 'E': case 'e':
        cfg.c_cflag |= PARENB;
        cfg.c_cflag &= ~PARODD;
        cfg.c_iflag |= INPCK;
        break;
    case 'O': case 'o':
        cfg.c_cflag |= PARENB | PARODD;
        cfg.c_iflag |= INPCK;
        break;
    default:
        return -1;
    }

    switch (stopBits) {
    case 1: cfg.c_cflag &= ~CSTOPB; break;
    case 2: cfg.c_cflag |= CSTOPB; break;
    default: return -1;
    }

    /* Ignore modem lines, enable the receiver; a read returns as soon as one byte is there. */
    cfg.c_cflag |= CLOCAL | CREAD;
    cfg.c_cc[VMIN] = 1;
    cfg.c_cc[VTIME] = 0;

    tcflush(fd, TCIOFLUSH);
    return tcsetattr(fd, TCSANOW, &cfg);
}

/* The int field of java.io.FileDescriptor: "descriptor" on Android, "fd" on OpenJDK. */
static jfieldID descriptor_field(JNIEnv *env, jclass fdClass)
{
    jfieldID id = (*env)->GetFieldID(env, fdClass, "descriptor", "I");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        id = (*env)->GetFieldID(env, fdClass, "fd", "I");
    }
    return id;
}

JNIEXPORT jobject JNICALL
Java_com_pax_serialport_SerialPortPax_open(JNIEnv *env, jclass clazz, jstring path, jint baudrate,
                                           jint dataBits, jint parity, jint stopBits)
{
    const char *cpath;
    int fd;
    jclass fdClass;
    jmethodID ctor;
    jfieldID field;
    jobject fdObj;

    (void) clazz;
    if (path == NULL) {
        return NULL;
    }
    cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL) {
        return NULL;
    }
    /* O_NONBLOCK only so that open does not wait for carrier; cleared once CLOCAL is set. */
    fd = open(cpath, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (fd < 0) {
        return NULL;
    }
    if (set_line(fd, baudrate, dataBits, parity, stopBits) != 0
        || fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK) != 0) {
        close(fd);
        return NULL;
    }

    fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    ctor = fdClass == NULL ? NULL : (*env)->GetMethodID(env, fdClass, "<init>", "()V");
    field = ctor == NULL ? NULL : descriptor_field(env, fdClass);
    fdObj = field == NULL ? NULL : (*env)->NewObject(env, fdClass, ctor);
    if (fdObj == NULL) {
        close(fd);
        return NULL;
    }
    (*env)->SetIntField(env, fdObj, field, fd);
    return fdObj;
}

JNIEXPORT void JNICALL
Java_com_pax_serialport_SerialPortPax_close(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID mFdId = (*env)->GetFieldID(env, cls, "mFd", "Ljava/io/FileDescriptor;");
    jobject fdObj;
    jfieldID field;
    jint fd;

    if (mFdId == NULL) {
        return;
    }
    fdObj = (*env)->GetObjectField(env, thiz, mFdId);
    if (fdObj == NULL) {
        return;
    }
    field = descriptor_field(env, (*env)->GetObjectClass(env, fdObj));
    if (field == NULL) {
        return;
    }
    fd = (*env)->GetIntField(env, fdObj, field);
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, fdObj, field, -1);
    }
}
