/*
 * libresmon_core: the native side of ResMonCore. procSnapshot reads /proc and /sys and returns
 * JSON with cpus[].load (the "cpu" total first, then each core, in % since the previous call),
 * mem_total_kb, mem_avail_kb, zones[].temp (°C), load1 and ncores. cpuStatFromText gives
 * {"load": %} for the "cpu" line of a /proc/stat text against the previous call's text, or
 * {"error": ...} when the text has no such line.
 */
#include <jni.h>
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define MAX_CPUS 1024

typedef struct { unsigned long long total, idle; } Ticks;

typedef struct { char data[1 << 16]; size_t len; } Out;

static void put(Out *o, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    if (o->len < sizeof o->data) {
        int n = vsnprintf(o->data + o->len, sizeof o->data - o->len, fmt, ap);
        if (n > 0) o->len += (size_t) n;
    }
    va_end(ap);
}

/* Reads a "cpu" or "cpuN" line: all ticks, and the idle ones (idle + iowait). */
static int parse_cpu_line(const char *line, char name[16], Ticks *t) {
    unsigned long long v[8] = {0};
    int n = sscanf(line, "%15s %llu %llu %llu %llu %llu %llu %llu %llu",
                   name, &v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7]);
    if (n < 5 || strncmp(name, "cpu", 3) != 0) return 0;
    t->total = 0;
    for (int i = 0; i < 8; i++) t->total += v[i];
    t->idle = v[3] + v[4];
    return 1;
}

/* Busy share of the ticks since prev, in %; prev then becomes now. */
static int load_pct(Ticks now, Ticks *prev) {
    Ticks base = (now.total >= prev->total && now.idle >= prev->idle) ? *prev : (Ticks) {0, 0};
    unsigned long long dt = now.total - base.total, di = now.idle - base.idle;
    *prev = now;
    return dt == 0 ? 0 : (int) ((dt - di) * 100 / dt);
}

static Ticks text_prev;

JNIEXPORT jstring JNICALL
Java_id_my_sazai_resmon_ResMonCore_cpuStatFromText(JNIEnv *env, jobject self, jstring stat) {
    const char *text = (*env)->GetStringUTFChars(env, stat, NULL);
    char name[16];
    Ticks t;
    int found = 0;
    const char *line = text;
    while (line && !(found = parse_cpu_line(line, name, &t) && strcmp(name, "cpu") == 0)) {
        line = strchr(line, '\n');
        if (line) line++;
    }
    (*env)->ReleaseStringUTFChars(env, stat, text);
    char json[64];
    if (found) snprintf(json, sizeof json, "{\"load\":%d}", load_pct(t, &text_prev));
    else snprintf(json, sizeof json, "{\"error\":\"no cpu line\"}");
    return (*env)->NewStringUTF(env, json);
}

static Ticks snapshot_prev[MAX_CPUS + 1];

static void put_cpus(Out *o) {
    FILE *f = fopen("/proc/stat", "r");
    char line[512], name[16];
    Ticks t;
    int i = 0;
    put(o, "\"cpus\":[");
    while (f && fgets(line, sizeof line, f) && i <= MAX_CPUS) {
        if (!parse_cpu_line(line, name, &t)) continue;
        put(o, "%s{\"name\":\"%s\",\"load\":%d}", i ? "," : "", name, load_pct(t, &snapshot_prev[i]));
        i++;
    }
    put(o, "]");
    if (f) fclose(f);
}

static void put_memory(Out *o) {
    FILE *f = fopen("/proc/meminfo", "r");
    char line[256];
    unsigned long long kb;
    while (f && fgets(line, sizeof line, f)) {
        if (sscanf(line, "MemTotal: %llu", &kb) == 1) put(o, ",\"mem_total_kb\":%llu", kb);
        if (sscanf(line, "MemAvailable: %llu", &kb) == 1) put(o, ",\"mem_avail_kb\":%llu", kb);
    }
    if (f) fclose(f);
}

static void put_zones(Out *o) {
    DIR *dir = opendir("/sys/class/thermal");
    struct dirent *e;
    int n = 0;
    put(o, ",\"zones\":[");
    while (dir && (e = readdir(dir))) {
        if (strncmp(e->d_name, "thermal_zone", 12) != 0) continue;
        char path[512], type[64] = "";
        long milli;
        snprintf(path, sizeof path, "/sys/class/thermal/%s/temp", e->d_name);
        FILE *f = fopen(path, "r");
        int ok = f && fscanf(f, "%ld", &milli) == 1;
        if (f) fclose(f);
        if (!ok) continue;
        snprintf(path, sizeof path, "/sys/class/thermal/%s/type", e->d_name);
        if ((f = fopen(path, "r"))) {
            if (fscanf(f, "%63[A-Za-z0-9_.-]", type) != 1) type[0] = 0;
            fclose(f);
        }
        put(o, "%s{\"type\":\"%s\",\"temp\":%.1f}", n++ ? "," : "", type, milli / 1000.0);
    }
    put(o, "]");
    if (dir) closedir(dir);
}

JNIEXPORT jstring JNICALL
Java_id_my_sazai_resmon_ResMonCore_procSnapshot(JNIEnv *env, jobject self) {
    static Out o;
    double load1 = 0;
    o.len = 0;
    put(&o, "{");
    put_cpus(&o);
    put_memory(&o);
    put_zones(&o);
    FILE *f = fopen("/proc/loadavg", "r");
    if (f) {
        if (fscanf(f, "%lf", &load1) != 1) load1 = 0;
        fclose(f);
    }
    put(&o, ",\"load1\":%.2f,\"ncores\":%ld}", load1, sysconf(_SC_NPROCESSORS_CONF));
    return (*env)->NewStringUTF(env, o.data);
}
