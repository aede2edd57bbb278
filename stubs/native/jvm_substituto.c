/*
 * Stand-in for the JRE 25's lib/server/libjvm.so under Robolectric, where the test's own HotSpot
 * holds the process and a second one can't be created. JNI_CreateJavaVM keeps the options (and
 * writes them to the log); the main call runs the class in the device stand-in (dispositivo) as a
 * child process, with the machine's JDK 25, its output going to the same log. As on the device,
 * the program runs until the app asks it to quit: the child's input stays open until libscjvm's
 * quit flag, read through AndroidBridge.shouldQuit, is up. A non-zero exit code comes back
 * through the exit hook, as a System.exit would. Only the JNI calls libscjvm makes are here.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <dlfcn.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

typedef jboolean (JNICALL *Consulta)(JNIEnv *, jclass);

static int n_opcoes;
static char **opcoes;
static void (JNICALL *gancho_saida)(jint);
static Consulta deve_sair;
static char *classe;

static struct JNINativeInterface_ funcoes;
static struct JNIInvokeInterface_ funcoes_vm;
static JNIEnv env = &funcoes;
static JavaVM vm = &funcoes_vm;

static jclass JNICALL achar_classe(JNIEnv *e, const char *nome) {
    (void) e;
    if (strcmp(nome, "java/lang/String") != 0) {
        free(classe);
        classe = strdup(nome);
    }
    return (jclass) strdup(nome);
}

static jmethodID JNICALL metodo(JNIEnv *e, jclass c, const char *nome, const char *assinatura) {
    (void) e; (void) c; (void) assinatura;
    return (jmethodID) nome;
}

static jboolean JNICALL sem_excecao(JNIEnv *e) { (void) e; return JNI_FALSE; }
static void JNICALL nada(JNIEnv *e) { (void) e; }
static jstring JNICALL texto(JNIEnv *e, const char *s) { (void) e; return (jstring) strdup(s); }
static void JNICALL soltar(JNIEnv *e, jobject o) { (void) e; (void) o; }

static jobjectArray JNICALL vetor(JNIEnv *e, jsize n, jclass c, jobject inicial) {
    (void) e; (void) c; (void) inicial;
    return (jobjectArray) calloc(n + 1, sizeof(jobject));
}

static void JNICALL guardar(JNIEnv *e, jobjectArray a, jsize i, jobject v) { (void) e; ((jobject *) a)[i] = v; }

static void JNICALL rodar(JNIEnv *e, jclass c, jmethodID m, ...) {
    (void) e; (void) c; (void) m;
    int canal[2];
    if (pipe(canal) != 0) return;
    char **argv = calloc(n_opcoes + 5, sizeof(char *));
    int n = 0;
    argv[n++] = DISPOSITIVO;
    argv[n++] = JDK25;
    argv[n++] = "/dev/stdout";
    argv[n++] = classe;
    for (int i = 0; i < n_opcoes; i++) argv[n++] = opcoes[i];
    pid_t filho = fork();
    if (filho == 0) {
        dup2(canal[0], STDIN_FILENO);
        for (int fd = 3; fd < 1024; fd++) close(fd);
        execv(argv[0], argv);
        _exit(127);
    }
    close(canal[0]);
    free(argv);
    int status = 0, aberto = 1;
    while (waitpid(filho, &status, WNOHANG) == 0) {
        if (aberto && deve_sair != NULL && deve_sair(NULL, NULL)) {
            close(canal[1]);
            aberto = 0;
        }
        usleep(50 * 1000);
    }
    if (aberto) close(canal[1]);
    int codigo = WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
    if (codigo != 0 && gancho_saida != NULL) gancho_saida(codigo);
}

static jint JNICALL destruir(JavaVM *v) { (void) v; return JNI_OK; }

JNIEXPORT jint JNICALL JNI_CreateJavaVM(JavaVM **pvm, void **penv, void *args) {
    JavaVMInitArgs *iniciais = args;
    opcoes = calloc(iniciais->nOptions + 1, sizeof(char *));
    fprintf(stdout, "libjvm (stand-in): opções:");
    for (int i = 0; i < iniciais->nOptions; i++) {
        const char *o = iniciais->options[i].optionString;
        if (strcmp(o, "exit") == 0) gancho_saida = iniciais->options[i].extraInfo;
        else if (strcmp(o, "vfprintf") != 0 && strcmp(o, "abort") != 0) {
            opcoes[n_opcoes++] = strdup(o);
            fprintf(stdout, " %s", o);
        }
    }
    fprintf(stdout, "\n");
    fflush(stdout);

    // the quit flag of the libscjvm that called, as the program inside reads it
    Dl_info info;
    if (dladdr(__builtin_return_address(0), &info)) {
        void *ponte = dlopen(info.dli_fname, RTLD_NOW | RTLD_NOLOAD);
        if (ponte) deve_sair = (Consulta) dlsym(ponte, "Java_legend_core_platform_AndroidBridge_shouldQuit");
    }

    funcoes.FindClass = achar_classe;
    funcoes.GetStaticMethodID = metodo;
    funcoes.ExceptionCheck = sem_excecao;
    funcoes.ExceptionDescribe = nada;
    funcoes.ExceptionClear = nada;
    funcoes.NewStringUTF = texto;
    funcoes.NewObjectArray = vetor;
    funcoes.SetObjectArrayElement = guardar;
    funcoes.DeleteLocalRef = soltar;
    funcoes.CallStaticVoidMethod = rodar;
    funcoes_vm.DestroyJavaVM = destruir;
    *pvm = &vm;
    *penv = &env;
    return JNI_OK;
}
