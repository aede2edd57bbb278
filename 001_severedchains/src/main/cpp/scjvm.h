/*
 * libscjvm: runs a HotSpot JVM inside the app's process and bridges it to the Android screen.
 * These are the C functions behind Native's externals; the JNI wrappers in scjvm.c only turn
 * Java values into C ones. The device stand-in (stubs/native) calls them directly.
 */
#ifndef SCJVM_H
#define SCJVM_H

#include <android/native_window.h>

/* Native.PARADO, RODANDO, TERMINOU; a negative state is an error code of Native.descreverErro. */
enum { SCJVM_PARADO = 0, SCJVM_RODANDO = 1, SCJVM_TERMINOU = 2 };

/* 0, or -1 log, -2 dlopen, -3 symbol, -6 thread, -100 already started. */
int scjvm_iniciar(const char *java_home, const char *dir, const char *log,
                  int n_opcoes, const char *const *opcoes, const char *classe,
                  int n_args, const char *const *args);
int scjvm_estado(void);
int scjvm_codigo_saida(void);

void scjvm_definir_janela(ANativeWindow *janela, int largura, int altura);
void scjvm_redimensionar(int largura, int altura);
void scjvm_liberar_janela(void);

/* The next URL asked for by the Java side (malloc'd, for the caller to free), or NULL. */
char *scjvm_proxima_url(void);

void scjvm_evento_toque(int acao, float x, float y);
void scjvm_evento_tecla(int codigo, int acao, int dispositivo);
void scjvm_evento_eixo(int eixo, float valor);
int scjvm_eventos_pendentes(void);
void scjvm_pedir_encerramento(void);

#endif
