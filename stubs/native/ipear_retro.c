/*
 * Stand-in for libipear_retro.so, the JNI bridge to the emulator cores, which can't be had here.
 * It implements com.rennozo.five.RetroNative's natives for the machine it is built on (gcc, by the
 * build) and runs a small game of its own instead of an emulator core: each frame is drawn from the
 * ROM's bytes, a square moved by the d-pad, the left stick and the pointer, whose colour shows the
 * face buttons held; it plays a tone whose pitch follows the buttons held, and its state
 * serializes, unserializes and resets. The core file that it is given is only checked to exist.
 * Buttons arrive in the bridge's own numbering (RetroInput.bridgeId): 0 up, 1 down, 2 left,
 * 3 right, 4 A, 5 B, 6 start, 7 select, 8 X, 9 Y, 10-15 L, R, L2, R2, L3, R3.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define WIDTH 320
#define HEIGHT 224
#define SIZE 24
#define RATE 32000

typedef struct {
    int32_t magic, x, y, frame;
} Saved;

typedef struct {
    unsigned char *rom;
    long rom_size;
    Saved s;
    int buttons, axes[4], pointer_x, pointer_y, pointer_down;
    unsigned phase;
} Game;

static char error[256] = "";

static Game *game(jlong handle) { return (Game *) (intptr_t) handle; }

static void reset(Game *g) {
    g->s.magic = 0x46495645; /* "FIVE" */
    g->s.x = (WIDTH - SIZE) / 2;
    g->s.y = (HEIGHT - SIZE) / 2;
    g->s.frame = 0;
}

static long read_file(const char *path, unsigned char **out) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    *out = malloc(size > 0 ? size : 1);
    long n = (long) fread(*out, 1, size, f);
    fclose(f);
    return n;
}

JNIEXPORT jlong JNICALL Java_com_rennozo_five_RetroNative_nativeCreate(JNIEnv *env, jobject self, jstring library,
        jstring rom, jstring first, jstring second, jboolean audio, jint format) {
    const char *core = (*env)->GetStringUTFChars(env, library, NULL);
    FILE *f = fopen(core, "rb");
    (*env)->ReleaseStringUTFChars(env, library, core);
    if (!f) { snprintf(error, sizeof error, "Núcleo do emulador ausente."); return 0; }
    fclose(f);
    Game *g = calloc(1, sizeof(Game));
    const char *path = (*env)->GetStringUTFChars(env, rom, NULL);
    g->rom_size = read_file(path, &g->rom);
    (*env)->ReleaseStringUTFChars(env, rom, path);
    if (g->rom_size <= 0) {
        free(g->rom);
        free(g);
        snprintf(error, sizeof error, "Não foi possível ler o jogo.");
        return 0;
    }
    reset(g);
    return (jlong) (intptr_t) g;
}

static int held(Game *g, int id) { return (g->buttons >> id) & 1; }

JNIEXPORT jint JNICALL Java_com_rennozo_five_RetroNative_nativeRunFrame(JNIEnv *env, jobject self, jlong handle,
        jintArray output, jint stride, jint max_height) {
    Game *g = game(handle);
    int dx = (held(g, 3) - held(g, 2)) * 2 + g->axes[0] / 8192;
    int dy = (held(g, 1) - held(g, 0)) * 2 + g->axes[1] / 8192;
    g->s.x = g->s.x + dx < 0 ? 0 : g->s.x + dx > WIDTH - SIZE ? WIDTH - SIZE : g->s.x + dx;
    g->s.y = g->s.y + dy < 0 ? 0 : g->s.y + dy > HEIGHT - SIZE ? HEIGHT - SIZE : g->s.y + dy;
    if (g->pointer_down) {
        g->s.x = (g->pointer_x + 32767) * (WIDTH - SIZE) / 65534;
        g->s.y = (g->pointer_y + 32767) * (HEIGHT - SIZE) / 65534;
    }
    jint colour = held(g, 4) ? 0xFFFFD400 : held(g, 5) ? 0xFFE0303A : held(g, 8) ? 0xFF2E7CF6 : held(g, 9) ? 0xFF2BC46A : 0xFFFFFFFF;
    jint row[WIDTH];
    for (int y = 0; y < HEIGHT && y < max_height; y++) {
        for (int x = 0; x < WIDTH; x++) {
            if (x >= g->s.x && x < g->s.x + SIZE && y >= g->s.y && y < g->s.y + SIZE) { row[x] = colour; continue; }
            /* The ROM's bytes as a 3-3-2 palette, scrolling one row a frame, kept dark behind the square. */
            unsigned char b = g->rom[((long) ((y + g->s.frame) % HEIGHT) * WIDTH + x) % g->rom_size];
            row[x] = 0xFF000000 | ((b & 0xE0) << 15) | ((b & 0x1C) << 10) | ((b & 0x03) << 5);
        }
        (*env)->SetIntArrayRegion(env, output, y * stride, WIDTH, row);
    }
    g->s.frame++;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_rennozo_five_RetroNative_nativeReadAudio(JNIEnv *env, jobject self, jlong handle,
        jshortArray output, jint max_shorts) {
    Game *g = game(handle);
    int count = RATE / 60 * 2;
    if (count > max_shorts) count = max_shorts - max_shorts % 2;
    unsigned period = RATE / (220 + 40 * (unsigned) __builtin_popcount(g->buttons));
    jshort *block = malloc(sizeof(jshort) * (count > 0 ? count : 1));
    for (int i = 0; i < count; i += 2) {
        block[i] = block[i + 1] = (g->phase++ % period) < period / 2 ? 1200 : -1200;
    }
    (*env)->SetShortArrayRegion(env, output, 0, count, block);
    free(block);
    return count;
}

JNIEXPORT void JNICALL Java_com_rennozo_five_RetroNative_nativeSetButton(JNIEnv *env, jobject self, jlong handle,
        jint button, jboolean pressed) {
    if (button < 0 || button > 15) return;
    Game *g = game(handle);
    if (pressed) g->buttons |= 1 << button; else g->buttons &= ~(1 << button);
}

JNIEXPORT void JNICALL Java_com_rennozo_five_RetroNative_nativeSetAxis(JNIEnv *env, jobject self, jlong handle,
        jint index, jint value) {
    if (index >= 0 && index < 4) game(handle)->axes[index] = value;
}

JNIEXPORT void JNICALL Java_com_rennozo_five_RetroNative_nativeSetPointer(JNIEnv *env, jobject self, jlong handle,
        jint x, jint y, jboolean pressed) {
    Game *g = game(handle);
    g->pointer_x = x;
    g->pointer_y = y;
    g->pointer_down = pressed;
}

JNIEXPORT void JNICALL Java_com_rennozo_five_RetroNative_nativeReset(JNIEnv *env, jobject self, jlong handle) {
    reset(game(handle));
}

JNIEXPORT jbyteArray JNICALL Java_com_rennozo_five_RetroNative_nativeSerialize(JNIEnv *env, jobject self, jlong handle) {
    jbyteArray out = (*env)->NewByteArray(env, sizeof(Saved));
    (*env)->SetByteArrayRegion(env, out, 0, sizeof(Saved), (const jbyte *) &game(handle)->s);
    return out;
}

JNIEXPORT jboolean JNICALL Java_com_rennozo_five_RetroNative_nativeUnserialize(JNIEnv *env, jobject self, jlong handle,
        jbyteArray state) {
    Saved s;
    if ((*env)->GetArrayLength(env, state) != sizeof(Saved)) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, state, 0, sizeof(Saved), (jbyte *) &s);
    if (s.magic != 0x46495645) return JNI_FALSE;
    game(handle)->s = s;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_rennozo_five_RetroNative_nativeGetFrameWidth(JNIEnv *env, jobject self, jlong handle) { return WIDTH; }
JNIEXPORT jint JNICALL Java_com_rennozo_five_RetroNative_nativeGetFrameHeight(JNIEnv *env, jobject self, jlong handle) { return HEIGHT; }
JNIEXPORT jint JNICALL Java_com_rennozo_five_RetroNative_nativeGetSampleRate(JNIEnv *env, jobject self, jlong handle) { return RATE; }
JNIEXPORT jdouble JNICALL Java_com_rennozo_five_RetroNative_nativeGetFrameRate(JNIEnv *env, jobject self, jlong handle) { return 60.0; }
JNIEXPORT jfloat JNICALL Java_com_rennozo_five_RetroNative_nativeGetAspect(JNIEnv *env, jobject self, jlong handle) { return 4.0f / 3.0f; }

JNIEXPORT jstring JNICALL Java_com_rennozo_five_RetroNative_nativeError(JNIEnv *env, jobject self) {
    return error[0] ? (*env)->NewStringUTF(env, error) : NULL;
}

JNIEXPORT void JNICALL Java_com_rennozo_five_RetroNative_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    Game *g = game(handle);
    free(g->rom);
    free(g);
}
