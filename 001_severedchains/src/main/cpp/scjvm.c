/*
 * libscjvm: loads <javaHome>/lib/server/libjvm.so, creates the JVM with Jvm.iniciar's options in
 * a thread of its own and runs the main class there, with its output in the app's log. It keeps
 * the state and exit code, the window from the SurfaceView, the queue of input events and the
 * URLs asked for, and gives the Java side (the game's AndroidBridge) an EGL context for GLES 3.2
 * on that window. Log tag "scponte".
 */
#define _GNU_SOURCE
#include "scjvm.h"

#include <android/log.h>
#include <android/native_window_jni.h>
#include <EGL/egl.h>
#include <EGL/eglext.h>
#include <GLES2/gl2.h>
#include <jni.h>

#include <dlfcn.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define TAG "scponte"
#define LOG(...) __android_log_print(ANDROID_LOG_INFO, TAG, __VA_ARGS__)
#define ERRO(...) __android_log_print(ANDROID_LOG_ERROR, TAG, __VA_ARGS__)

typedef jint (JNICALL *CriarJvm)(JavaVM **, void **, void *);

static pthread_mutex_t trava = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t sinal = PTHREAD_COND_INITIALIZER;

// ---- a JVM do processo ----
static int iniciada;
static int estado = SCJVM_PARADO;
static int codigo_saida;
static int saiu_por_exit;
static volatile int encerrar;

static struct {
    CriarJvm criar;
    char *dir, *classe;
    int n_opcoes, n_args;
    char **opcoes, **args;
} partida;

// ---- janela ----
static ANativeWindow *janela;
static int largura, altura;
static int janela_perdida;
static int geracao, geracao_usada; // each window handed over gets a new number

// ---- eventos: 1 = tecla, 2 = eixo, 3 = toque ----
#define MAX_EVENTOS 512
static struct { int tipo, i0, i1; float f0, f1; } fila[MAX_EVENTOS];
static int fila_inicio, fila_n;

#define MAX_URLS 32
static char *urls[MAX_URLS];
static int urls_inicio, urls_n;

// ---- EGL ----
static EGLDisplay egl = EGL_NO_DISPLAY;
static EGLContext contexto = EGL_NO_CONTEXT;
static EGLSurface superficie = EGL_NO_SURFACE;
static EGLConfig config;
static int diag_gles;

// Reads one of the values above under the lock.
static int ler(const int *valor) {
    pthread_mutex_lock(&trava);
    int v = *valor;
    pthread_mutex_unlock(&trava);
    return v;
}

static void definir_estado(int novo) {
    pthread_mutex_lock(&trava);
    estado = novo;
    pthread_cond_broadcast(&sinal);
    pthread_mutex_unlock(&trava);
}

static char **copiar(int n, const char *const *v) {
    char **c = calloc(n + 1, sizeof(char *));
    for (int i = 0; i < n; i++) c[i] = strdup(v[i]);
    return c;
}

// System.exit: HotSpot calls this before it ends the process.
static void JNICALL gancho_saida(jint codigo) {
    pthread_mutex_lock(&trava);
    codigo_saida = codigo;
    saiu_por_exit = 1;
    estado = SCJVM_TERMINOU;
    pthread_cond_broadcast(&sinal);
    pthread_mutex_unlock(&trava);
    fprintf(stderr, "JVM: System.exit(%d)\n", (int) codigo);
    fflush(NULL);
}

static void *rodar_jvm(void *nada) {
    (void) nada;
    if (chdir(partida.dir) != 0) ERRO("chdir %s falhou", partida.dir);

    JavaVMOption *opcoes = calloc(partida.n_opcoes + 1, sizeof(JavaVMOption));
    for (int i = 0; i < partida.n_opcoes; i++) opcoes[i].optionString = partida.opcoes[i];
    opcoes[partida.n_opcoes].optionString = "exit";
    opcoes[partida.n_opcoes].extraInfo = (void *) gancho_saida;
    JavaVMInitArgs iniciais = {
        .version = JNI_VERSION_1_8,
        .nOptions = partida.n_opcoes + 1,
        .options = opcoes,
        .ignoreUnrecognized = JNI_FALSE,
    };

    JavaVM *vm = NULL;
    JNIEnv *env = NULL;
    jint r = partida.criar(&vm, (void **) &env, &iniciais);
    if (r != JNI_OK) {
        ERRO("JNI_CreateJavaVM devolveu %d", (int) r);
        fprintf(stderr, "JNI_CreateJavaVM devolveu %d\n", (int) r);
        fflush(NULL);
        definir_estado(-4);
        return NULL;
    }

    // "a.b.C" e "a/b/C" servem os dois
    for (char *p = partida.classe; *p; p++) if (*p == '.') *p = '/';
    jclass classe = (*env)->FindClass(env, partida.classe);
    jmethodID main = classe ? (*env)->GetStaticMethodID(env, classe, "main", "([Ljava/lang/String;)V") : NULL;
    if (main == NULL) {
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
        fprintf(stderr, "classe principal %s não encontrada\n", partida.classe);
        fflush(NULL);
        definir_estado(-5);
        return NULL;
    }

    jclass string = (*env)->FindClass(env, "java/lang/String");
    jobjectArray args = (*env)->NewObjectArray(env, partida.n_args, string, NULL);
    for (int i = 0; i < partida.n_args; i++) {
        jstring a = (*env)->NewStringUTF(env, partida.args[i]);
        (*env)->SetObjectArrayElement(env, args, i, a);
        (*env)->DeleteLocalRef(env, a);
    }
    LOG("rodando %s", partida.classe);
    (*env)->CallStaticVoidMethod(env, classe, main, args);
    int excecao = (*env)->ExceptionCheck(env);
    if (excecao) (*env)->ExceptionDescribe(env);
    pthread_mutex_lock(&trava);
    if (!saiu_por_exit) codigo_saida = excecao ? 1 : 0;
    pthread_mutex_unlock(&trava);

    // Waits for the program's other threads, as the java launcher does.
    (*vm)->DestroyJavaVM(vm);
    fflush(NULL);
    LOG("%s terminou com código %d", partida.classe, codigo_saida);
    definir_estado(SCJVM_TERMINOU);
    return NULL;
}

int scjvm_iniciar(const char *java_home, const char *dir, const char *log,
                  int n_opcoes, const char *const *opcoes, const char *classe,
                  int n_args, const char *const *args) {
    if (ler(&iniciada)) return -100;

    // A saída da JVM (System.out e System.err) vai para o log do app.
    int fd = open(log, O_WRONLY | O_CREAT | O_APPEND, 0644);
    if (fd < 0) {
        ERRO("não abri o log %s", log);
        return -1;
    }
    fflush(NULL);
    dup2(fd, STDOUT_FILENO);
    dup2(fd, STDERR_FILENO);
    close(fd);
    setvbuf(stdout, NULL, _IOLBF, 0);

    char caminho[4096];
    snprintf(caminho, sizeof caminho, "%s/lib/server/libjvm.so", java_home);
    void *libjvm = dlopen(caminho, RTLD_NOW | RTLD_GLOBAL);
    if (libjvm == NULL) {
        ERRO("dlopen %s: %s", caminho, dlerror());
        fprintf(stderr, "dlopen %s falhou\n", caminho);
        return -2;
    }
    CriarJvm criar = (CriarJvm) dlsym(libjvm, "JNI_CreateJavaVM");
    if (criar == NULL) {
        ERRO("JNI_CreateJavaVM não está em %s", caminho);
        return -3;
    }

    partida.criar = criar;
    partida.dir = strdup(dir);
    partida.classe = strdup(classe);
    partida.n_opcoes = n_opcoes;
    partida.opcoes = copiar(n_opcoes, opcoes);
    partida.n_args = n_args;
    partida.args = copiar(n_args, args);

    pthread_attr_t atributos;
    pthread_attr_init(&atributos);
    pthread_attr_setstacksize(&atributos, 16 * 1024 * 1024);
    pthread_attr_setdetachstate(&atributos, PTHREAD_CREATE_DETACHED);
    pthread_mutex_lock(&trava);
    iniciada = 1;
    estado = SCJVM_RODANDO;
    pthread_mutex_unlock(&trava);
    pthread_t thread;
    if (pthread_create(&thread, &atributos, rodar_jvm, NULL) != 0) {
        pthread_mutex_lock(&trava);
        iniciada = 0;
        estado = SCJVM_PARADO;
        pthread_mutex_unlock(&trava);
        return -6;
    }
    LOG("JVM iniciada: %s", classe);
    return 0;
}

int scjvm_estado(void) { return ler(&estado); }
int scjvm_codigo_saida(void) { return ler(&codigo_saida); }

// ---- janela ----

void scjvm_definir_janela(ANativeWindow *nova, int l, int a) {
    pthread_mutex_lock(&trava);
    janela = nova;
    geracao++;
    largura = l;
    altura = a;
    pthread_cond_broadcast(&sinal);
    pthread_mutex_unlock(&trava);
    LOG("janela %dx%d", l, a);
}

void scjvm_redimensionar(int l, int a) {
    pthread_mutex_lock(&trava);
    largura = l;
    altura = a;
    pthread_mutex_unlock(&trava);
}

// The surface is gone once this returns: waits (2 s at most) for the GL side to let go of it.
void scjvm_liberar_janela(void) {
    pthread_mutex_lock(&trava);
    if (janela == NULL) {
        pthread_mutex_unlock(&trava);
        return;
    }
    if (superficie != EGL_NO_SURFACE) {
        janela_perdida = 1;
        struct timespec limite;
        clock_gettime(CLOCK_REALTIME, &limite);
        limite.tv_sec += 2;
        while (superficie != EGL_NO_SURFACE &&
               pthread_cond_timedwait(&sinal, &trava, &limite) == 0) {}
    }
    ANativeWindow *velha = janela;
    janela = NULL;
    pthread_cond_broadcast(&sinal);
    pthread_mutex_unlock(&trava);
    ANativeWindow_release(velha);
    LOG("janela liberada");
}

// ---- eventos e URLs ----

static void enfileirar(int tipo, int i0, int i1, float f0, float f1) {
    pthread_mutex_lock(&trava);
    if (fila_n < MAX_EVENTOS) {
        int i = (fila_inicio + fila_n++) % MAX_EVENTOS;
        fila[i].tipo = tipo;
        fila[i].i0 = i0;
        fila[i].i1 = i1;
        fila[i].f0 = f0;
        fila[i].f1 = f1;
    }
    pthread_mutex_unlock(&trava);
}

void scjvm_evento_toque(int acao, float x, float y) { enfileirar(3, acao, 0, x, y); }
void scjvm_evento_tecla(int codigo, int acao, int dispositivo) { (void) dispositivo; enfileirar(1, codigo, acao, 0, 0); }
void scjvm_evento_eixo(int eixo, float valor) { enfileirar(2, eixo, 0, valor, 0); }

int scjvm_eventos_pendentes(void) { return ler(&fila_n); }

void scjvm_pedir_encerramento(void) {
    pthread_mutex_lock(&trava);
    encerrar = 1;
    pthread_cond_broadcast(&sinal);
    pthread_mutex_unlock(&trava);
    LOG("encerramento pedido");
}

char *scjvm_proxima_url(void) {
    char *url = NULL;
    pthread_mutex_lock(&trava);
    if (urls_n > 0) {
        url = urls[urls_inicio];
        urls_inicio = (urls_inicio + 1) % MAX_URLS;
        urls_n--;
    }
    pthread_mutex_unlock(&trava);
    return url;
}

// ---- Native (Kotlin) ----

static char *texto(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copia = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copia;
}

static char **textos(JNIEnv *env, jobjectArray a, int *n) {
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    char **v = calloc(*n + 1, sizeof(char *));
    for (int i = 0; i < *n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, a, i);
        v[i] = texto(env, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return v;
}

static void liberar(char **v, int n) {
    for (int i = 0; i < n; i++) free(v[i]);
    free(v);
}

#define NATIVE(tipo, nome) JNIEXPORT tipo JNICALL Java_io_github_calviria_severedchains_Native_##nome

NATIVE(jint, iniciarJvm)(JNIEnv *env, jclass c, jstring home, jstring dir, jstring log,
                         jobjectArray opcoes, jstring classe, jobjectArray args) {
    (void) c;
    int n_opcoes, n_args;
    char *h = texto(env, home), *d = texto(env, dir), *l = texto(env, log), *k = texto(env, classe);
    char **o = textos(env, opcoes, &n_opcoes), **a = textos(env, args, &n_args);
    int r = scjvm_iniciar(h, d, l, n_opcoes, (const char *const *) o, k, n_args, (const char *const *) a);
    free(h); free(d); free(l); free(k);
    liberar(o, n_opcoes);
    liberar(a, n_args);
    return r;
}

NATIVE(jint, estado)(JNIEnv *env, jclass c) { (void) env; (void) c; return scjvm_estado(); }
NATIVE(jint, codigoSaida)(JNIEnv *env, jclass c) { (void) env; (void) c; return scjvm_codigo_saida(); }

NATIVE(void, definirJanela)(JNIEnv *env, jclass c, jobject surface, jint l, jint a) {
    (void) c;
    ANativeWindow *j = ANativeWindow_fromSurface(env, surface);
    if (j == NULL) {
        ERRO("ANativeWindow_fromSurface devolveu NULL");
        return;
    }
    scjvm_definir_janela(j, l, a);
}

NATIVE(void, redimensionar)(JNIEnv *env, jclass c, jint l, jint a) { (void) env; (void) c; scjvm_redimensionar(l, a); }
NATIVE(void, liberarJanela)(JNIEnv *env, jclass c) { (void) env; (void) c; scjvm_liberar_janela(); }

NATIVE(jstring, proximaUrl)(JNIEnv *env, jclass c) {
    (void) c;
    char *url = scjvm_proxima_url();
    if (url == NULL) return NULL;
    jstring s = (*env)->NewStringUTF(env, url);
    free(url);
    return s;
}

NATIVE(void, eventoToque)(JNIEnv *env, jclass c, jint acao, jfloat x, jfloat y) { (void) env; (void) c; scjvm_evento_toque(acao, x, y); }
NATIVE(void, eventoTecla)(JNIEnv *env, jclass c, jint codigo, jint acao, jint disp) { (void) env; (void) c; scjvm_evento_tecla(codigo, acao, disp); }
NATIVE(void, eventoEixo)(JNIEnv *env, jclass c, jint eixo, jfloat valor) { (void) env; (void) c; scjvm_evento_eixo(eixo, valor); }
NATIVE(void, pedirEncerramento)(JNIEnv *env, jclass c) { (void) env; (void) c; scjvm_pedir_encerramento(); }

// ---- AndroidBridge (o lado Java) ----

#define PONTE(tipo, nome) JNIEXPORT tipo JNICALL Java_legend_core_platform_AndroidBridge_##nome

// Waits for a window; 0 when the app quits first. Called with the lock held.
static ANativeWindow *esperar_janela(void) {
    while (janela == NULL && !encerrar) pthread_cond_wait(&sinal, &trava);
    return janela;
}

static int criar_superficie(ANativeWindow *j) {
    EGLSurface s = eglCreateWindowSurface(egl, config, (EGLNativeWindowType) (uintptr_t) j, NULL);
    if (s == EGL_NO_SURFACE) {
        ERRO("eglCreateWindowSurface: 0x%x", eglGetError());
        return 0;
    }
    if (!eglMakeCurrent(egl, s, s, contexto)) {
        ERRO("eglMakeCurrent: 0x%x", eglGetError());
        eglDestroySurface(egl, s);
        return 0;
    }
    pthread_mutex_lock(&trava);
    superficie = s;
    geracao_usada = geracao;
    pthread_mutex_unlock(&trava);
    return 1;
}

PONTE(jboolean, createContext)(JNIEnv *env, jclass c) {
    (void) env; (void) c;
    pthread_mutex_lock(&trava);
    ANativeWindow *j = esperar_janela();
    pthread_mutex_unlock(&trava);
    if (j == NULL) return JNI_FALSE;

    const char *debug = getenv("SC_GL_DEBUG");
    diag_gles = debug != NULL && strcmp(debug, "1") == 0;

    egl = eglGetDisplay(EGL_DEFAULT_DISPLAY);
    EGLint maior, menor;
    if (egl == EGL_NO_DISPLAY || !eglInitialize(egl, &maior, &menor)) {
        ERRO("eglInitialize: 0x%x", eglGetError());
        return JNI_FALSE;
    }
    eglBindAPI(EGL_OPENGL_ES_API);
    const EGLint pedido[] = {
        EGL_RENDERABLE_TYPE, EGL_OPENGL_ES3_BIT, EGL_SURFACE_TYPE, EGL_WINDOW_BIT,
        EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_ALPHA_SIZE, 8,
        EGL_DEPTH_SIZE, 24, EGL_STENCIL_SIZE, 8, EGL_NONE,
    };
    EGLint n = 0;
    if (!eglChooseConfig(egl, pedido, &config, 1, &n) || n == 0) {
        ERRO("nenhuma configuração EGL para GLES 3");
        return JNI_FALSE;
    }
    const EGLint atributos[] = {
        EGL_CONTEXT_MAJOR_VERSION, 3, EGL_CONTEXT_MINOR_VERSION, 2,
        EGL_CONTEXT_OPENGL_DEBUG, diag_gles ? EGL_TRUE : EGL_FALSE, EGL_NONE,
    };
    contexto = eglCreateContext(egl, config, EGL_NO_CONTEXT, atributos);
    if (contexto == EGL_NO_CONTEXT) {
        ERRO("eglCreateContext GLES 3.2: 0x%x", eglGetError());
        return JNI_FALSE;
    }
    if (!criar_superficie(j)) return JNI_FALSE;
    LOG("EGL %d.%d, contexto GLES 3.2 em %dx%d%s", maior, menor, largura, altura,
        diag_gles ? " (diagnóstico GLES ligado)" : "");
    return JNI_TRUE;
}

PONTE(jint, width)(JNIEnv *env, jclass c) { (void) env; (void) c; return largura; }
PONTE(jint, height)(JNIEnv *env, jclass c) { (void) env; (void) c; return altura; }

PONTE(jint, nextEvent)(JNIEnv *env, jclass c, jintArray ints, jfloatArray floats) {
    (void) c;
    pthread_mutex_lock(&trava);
    if (fila_n == 0) {
        pthread_mutex_unlock(&trava);
        return 0;
    }
    int i = fila_inicio;
    fila_inicio = (fila_inicio + 1) % MAX_EVENTOS;
    fila_n--;
    int tipo = fila[i].tipo;
    jint is[2] = {fila[i].i0, fila[i].i1};
    jfloat fs[2] = {fila[i].f0, fila[i].f1};
    pthread_mutex_unlock(&trava);
    jsize ni = (*env)->GetArrayLength(env, ints), nf = (*env)->GetArrayLength(env, floats);
    (*env)->SetIntArrayRegion(env, ints, 0, ni < 2 ? ni : 2, is);
    (*env)->SetFloatArrayRegion(env, floats, 0, nf < 2 ? nf : 2, fs);
    return tipo;
}

PONTE(jboolean, shouldQuit)(JNIEnv *env, jclass c) { (void) env; (void) c; return encerrar ? JNI_TRUE : JNI_FALSE; }

PONTE(jboolean, surfaceLost)(JNIEnv *env, jclass c) {
    (void) env; (void) c;
    return ler(&janela_perdida) ? JNI_TRUE : JNI_FALSE;
}

// Keeps the context (and so the shaders) with no surface until a new window comes.
PONTE(void, releaseSurface)(JNIEnv *env, jclass c) {
    (void) env; (void) c;
    eglMakeCurrent(egl, EGL_NO_SURFACE, EGL_NO_SURFACE, contexto);
    pthread_mutex_lock(&trava);
    if (superficie != EGL_NO_SURFACE) eglDestroySurface(egl, superficie);
    superficie = EGL_NO_SURFACE;
    janela_perdida = 0;
    pthread_cond_broadcast(&sinal);
    pthread_mutex_unlock(&trava);
    LOG("superfície liberada");
}

PONTE(jboolean, recreateSurface)(JNIEnv *env, jclass c) {
    (void) env; (void) c;
    pthread_mutex_lock(&trava);
    // a window other than the one that was lost
    while ((janela == NULL || geracao == geracao_usada) && !encerrar) pthread_cond_wait(&sinal, &trava);
    ANativeWindow *j = encerrar ? NULL : janela;
    pthread_mutex_unlock(&trava);
    if (j == NULL) return JNI_FALSE;
    int ok = criar_superficie(j);
    LOG("superfície recriada: %s", ok ? "ok" : "falhou");
    return ok ? JNI_TRUE : JNI_FALSE;
}

PONTE(void, swapBuffers)(JNIEnv *env, jclass c) {
    (void) env; (void) c;
    if (diag_gles) {
        for (GLenum e; (e = glGetError()) != GL_NO_ERROR;) ERRO("glGetError: 0x%x", e);
    }
    if (superficie != EGL_NO_SURFACE && !eglSwapBuffers(egl, superficie) && diag_gles)
        ERRO("eglSwapBuffers: 0x%x", eglGetError());
}

PONTE(void, destroyContext)(JNIEnv *env, jclass c) {
    (void) env; (void) c;
    if (egl == EGL_NO_DISPLAY) return;
    eglMakeCurrent(egl, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT);
    pthread_mutex_lock(&trava);
    if (superficie != EGL_NO_SURFACE) eglDestroySurface(egl, superficie);
    superficie = EGL_NO_SURFACE;
    pthread_cond_broadcast(&sinal);
    pthread_mutex_unlock(&trava);
    eglDestroyContext(egl, contexto);
    eglTerminate(egl);
    contexto = EGL_NO_CONTEXT;
    egl = EGL_NO_DISPLAY;
    LOG("contexto destruído");
}

PONTE(void, openUrl)(JNIEnv *env, jclass c, jstring url) {
    (void) c;
    char *u = texto(env, url);
    pthread_mutex_lock(&trava);
    if (urls_n < MAX_URLS) {
        urls[(urls_inicio + urls_n++) % MAX_URLS] = u;
        u = NULL;
    }
    pthread_mutex_unlock(&trava);
    free(u);
}
