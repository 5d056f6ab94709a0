/* Stand-in for Android's liblog: __android_log_print writes "P/tag: message" lines to stderr,
 * P being the priority's letter as logcat shows it, and appends them to the file that
 * ANDROID_LOG_FILE names, when it is set, for a reader to find them as logcat would. */
#define _GNU_SOURCE
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <android/log.h>

int __android_log_print(int prio, const char *tag, const char *fmt, ...)
{
    static const char letters[] = "??VDIWEFS";
    const char *log_file = getenv("ANDROID_LOG_FILE");
    char *message;
    va_list args;
    char letter = prio >= 0 && prio <= ANDROID_LOG_SILENT ? letters[prio] : '?';
    FILE *log;
    int n;

    va_start(args, fmt);
    n = vasprintf(&message, fmt, args);
    va_end(args);
    if (n < 0)
        return n;
    n = fprintf(stderr, "%c/%s: %s\n", letter, tag, message);
    if (log_file && (log = fopen(log_file, "a"))) {
        fprintf(log, "%c/%s: %s\n", letter, tag, message);
        fclose(log);
    }
    free(message);
    return n;
}
