/*
 * Plain stand-in for Prism Launcher (a host that is not rebuilt here). Its executable path contains
 * "prism", so Relauncher finds it in /proc. Started without arguments it keeps running, as the
 * launcher does; started as "prismlauncher --launch ID" it appends the line "--launch ID" to
 * launches.txt beside its own executable and exits.
 */
#include <limits.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

int main(int argc, char **argv) {
    if (argc == 3 && strcmp(argv[1], "--launch") == 0) {
        char path[PATH_MAX];
        ssize_t n = readlink("/proc/self/exe", path, sizeof path - 16);
        if (n < 0) return 1;
        path[n] = '\0';
        strcpy(strrchr(path, '/') + 1, "launches.txt");
        FILE *out = fopen(path, "a");
        if (out == NULL) return 1;
        fprintf(out, "--launch %s\n", argv[2]);
        return fclose(out) != 0;
    }
    for (;;) pause();
}
