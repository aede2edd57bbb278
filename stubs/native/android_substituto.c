/*
 * Stand-in for the NDK calls that only a device has: an ANativeWindow is an X11 window on $DISPLAY
 * (Xvfb here), whose id is the pointer's value, so EGL takes it as its native window as it takes
 * an ANativeWindow on the device; __android_log_print writes "tag: message" lines to stderr.
 */
#include <android/log.h>
#include <android/native_window_jni.h>

#include <X11/Xlib.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>

static Display *tela;
static pthread_once_t uma_vez = PTHREAD_ONCE_INIT;

static void abrir_tela(void) {
    XInitThreads();
    tela = XOpenDisplay(NULL);
}

static Window janela_x(ANativeWindow *w) { return (Window) (uintptr_t) w; }

ANativeWindow *ANativeWindow_fromSurface(JNIEnv *env, jobject surface) {
    (void) env; (void) surface;
    pthread_once(&uma_vez, abrir_tela);
    if (tela == NULL) return NULL;
    Window w = XCreateSimpleWindow(tela, DefaultRootWindow(tela), 0, 0, 800, 480, 0, 0, 0);
    XMapWindow(tela, w);
    XSync(tela, False);
    return (ANativeWindow *) (uintptr_t) w;
}

void ANativeWindow_release(ANativeWindow *window) {
    if (tela == NULL || window == NULL) return;
    XDestroyWindow(tela, janela_x(window));
    XSync(tela, False);
}

static int32_t atributo(ANativeWindow *window, int largura) {
    XWindowAttributes a;
    if (tela == NULL || !XGetWindowAttributes(tela, janela_x(window), &a)) return -1;
    return largura ? a.width : a.height;
}

int32_t ANativeWindow_getWidth(ANativeWindow *window) { return atributo(window, 1); }
int32_t ANativeWindow_getHeight(ANativeWindow *window) { return atributo(window, 0); }

int __android_log_print(int prio, const char *tag, const char *fmt, ...) {
    static const char letras[] = "??VDIWEF";
    va_list args;
    va_start(args, fmt);
    fprintf(stderr, "%c/%s: ", letras[prio & 7], tag);
    int n = vfprintf(stderr, fmt, args);
    fputc('\n', stderr);
    va_end(args);
    return n;
}
