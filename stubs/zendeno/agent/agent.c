/* Stand-in for the ZendeNo native agent, which is not served: a JVM agent library that logs the
   options it was loaded with to the ZendeNo stand-in's log and to standard error. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

__attribute__((visibility("default"))) int Agent_OnLoad(void *vm, char *options, void *reserved) {
    const char *dir = getenv("ZENDENO_STUB_DIR");
    char path[4096];
    if (dir == NULL) {
        const char *tmp = getenv("TMPDIR");
        snprintf(path, sizeof path, "%s/zendeno-stub", tmp ? tmp : "/tmp");
    } else {
        snprintf(path, sizeof path, "%s", dir);
    }
    mkdir(path, 0777);
    snprintf(path + strlen(path), sizeof path - strlen(path), "/zendeno.log");
    FILE *log = fopen(path, "a");
    if (log != NULL) {
        fprintf(log, "agent: %s\n", options ? options : "");
        fclose(log);
    }
    fprintf(stderr, "ZendeNo agent loaded: %s\n", options ? options : "");
    return 0;
}
