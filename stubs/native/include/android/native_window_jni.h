/* Stand-in for the NDK's <android/native_window_jni.h>. */
#ifndef ANDROID_NATIVE_WINDOW_JNI_H
#define ANDROID_NATIVE_WINDOW_JNI_H

#include <android/native_window.h>
#include <jni.h>

/* Here: a new X11 window on $DISPLAY (800x480), whatever the surface; NULL with no display. */
ANativeWindow *ANativeWindow_fromSurface(JNIEnv *env, jobject surface);

#endif
