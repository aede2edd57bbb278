/* Stand-in for the NDK's <android/log.h>: logcat is stderr here. */
#ifndef ANDROID_LOG_H
#define ANDROID_LOG_H

enum { ANDROID_LOG_DEBUG = 3, ANDROID_LOG_INFO = 4, ANDROID_LOG_WARN = 5, ANDROID_LOG_ERROR = 6 };

int __android_log_print(int prio, const char *tag, const char *fmt, ...);

#endif
