/*
 * Stand-in for the device (Android's runtime and screen): loads libscjvm, hands it an X11 window
 * as the SurfaceView would, starts a class through libscjvm's iniciarJvm with the machine's JDK 25,
 * turns stdin lines into the input events TelaActivity would send, asks to quit at the end of
 * input, and prints the state, the exit code and any URL asked for.
 *
 *   dispositivo <java-home> <log> <classe> [opção-da-JVM ...]
 *
 * libscjvm's own folder stands for the APK's native library folder: it replaces the options
 * -Dsc.android.bridge, -Djava.library.path and -Dorg.lwjgl.librarypath. Lines on stdin:
 *   tecla <keycode> [ação]   (no action: down, then up)
 *   eixo <eixo> <valor>
 *   toque <ação> <x> <y>
 *   perder                   (the surface is destroyed, as in the background)
 *   recriar                  (a new window, as on coming back)
 */
#define _GNU_SOURCE
#include "scjvm.h"

#include <android/native_window_jni.h>

#include <dlfcn.h>
#include <libgen.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static FILE *saida;

static void relatorio(void) {
    for (char *url; (url = scjvm_proxima_url()) != NULL; free(url)) fprintf(saida, "url %s\n", url);
    fprintf(saida, "estado %d codigo %d\n", scjvm_estado(), scjvm_codigo_saida());
    fflush(saida);
}

static void dormir_ms(int ms) { usleep(ms * 1000); }

static void nova_janela(void) {
    ANativeWindow *j = ANativeWindow_fromSurface(NULL, NULL);
    if (j == NULL) {
        fprintf(saida, "sem janela: DISPLAY não abre\n");
        return;
    }
    scjvm_definir_janela(j, ANativeWindow_getWidth(j), ANativeWindow_getHeight(j));
}

static void comando(char *linha) {
    int a, b;
    float x, y;
    if (sscanf(linha, "tecla %d %d", &a, &b) == 2) scjvm_evento_tecla(a, b, 0);
    else if (sscanf(linha, "tecla %d", &a) == 1) { scjvm_evento_tecla(a, 0, 0); scjvm_evento_tecla(a, 1, 0); }
    else if (sscanf(linha, "eixo %d %f", &a, &x) == 2) scjvm_evento_eixo(a, x);
    else if (sscanf(linha, "toque %d %f %f", &a, &x, &y) == 3) scjvm_evento_toque(a, x, y);
    else if (strncmp(linha, "perder", 6) == 0) scjvm_liberar_janela();
    else if (strncmp(linha, "recriar", 7) == 0) nova_janela();
    else if (linha[0] != '\n') fprintf(saida, "linha ignorada: %s", linha);
    fflush(saida);
}

int main(int argc, char **argv) {
    if (argc < 4) {
        fprintf(stderr, "uso: %s <java-home> <log> <classe> [opção-da-JVM ...]\n", argv[0]);
        return 2;
    }
    saida = fdopen(dup(STDOUT_FILENO), "w");
    setvbuf(saida, NULL, _IOLBF, 0);

    Dl_info info;
    dladdr((void *) scjvm_iniciar, &info);
    char *pasta = dirname(strdup(info.dli_fname));
    char ponte[4096], biblioteca[4096], lwjgl[4096];
    snprintf(ponte, sizeof ponte, "-Dsc.android.bridge=%s/libscjvm.so", pasta);
    snprintf(biblioteca, sizeof biblioteca, "-Djava.library.path=%s", pasta);
    snprintf(lwjgl, sizeof lwjgl, "-Dorg.lwjgl.librarypath=%s", pasta);
    const char **opcoes = calloc(argc + 3, sizeof(char *));
    int n = 0;
    for (int i = 4; i < argc; i++) {
        if (strncmp(argv[i], "-Dsc.android.bridge=", 20) == 0 || strncmp(argv[i], "-Djava.library.path=", 20) == 0 ||
            strncmp(argv[i], "-Dorg.lwjgl.librarypath=", 24) == 0) continue;
        opcoes[n++] = argv[i];
    }
    opcoes[n++] = ponte;
    opcoes[n++] = biblioteca;
    opcoes[n++] = lwjgl;

    nova_janela();
    char dir[4096];
    if (getcwd(dir, sizeof dir) == NULL) return 2;
    // System.exit ends the process from inside HotSpot: the report comes from atexit then.
    atexit(relatorio);
    int r = scjvm_iniciar(argv[1], dir, argv[2], n, opcoes, argv[3], 0, NULL);
    if (r != 0) {
        fprintf(saida, "estado %d codigo 0\n", r);
        fflush(saida);
        _exit(1);
    }

    // input until it ends or the program ends by itself; unbuffered, so poll sees every line
    setvbuf(stdin, NULL, _IONBF, 0);
    char *linha = NULL;
    size_t tamanho = 0;
    struct pollfd entrada = {.fd = STDIN_FILENO, .events = POLLIN};
    while (scjvm_estado() == SCJVM_RODANDO) {
        if (poll(&entrada, 1, 50) <= 0) continue;
        if (getline(&linha, &tamanho, stdin) < 0) break;
        comando(linha);
    }
    // the program gets the events already sent (10 s at most) before it is asked to quit
    for (int i = 0; i < 200 && scjvm_estado() == SCJVM_RODANDO && scjvm_eventos_pendentes() > 0; i++) dormir_ms(50);
    scjvm_pedir_encerramento();
    while (scjvm_estado() == SCJVM_RODANDO) dormir_ms(50);
    return scjvm_estado() == SCJVM_TERMINOU ? scjvm_codigo_saida() : 1;
}
