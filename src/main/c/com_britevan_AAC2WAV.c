/*
 * Native part of com.britevan.AAC2WAV: takes the AAC (ADTS) audio stream out of an MPEG
 * transport stream, decodes it with libfaad and hands it on as one WAV file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <neaacdec.h>

#define TS_PACKET 188
#define SEND_SIZE (256 * 1024)

static const unsigned long s_rates[16] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                                          16000, 12000, 11025, 8000, 7350};

/* the bytes position..end-1 of the WAV go to sendBuffer in pieces of SEND_SIZE */
typedef struct {
    JNIEnv *m_env;
    jobject m_obj;
    jmethodID m_send;
    jbyteArray m_array;
    jbyte m_buf[SEND_SIZE];
    int m_fill;
    long long m_pos, m_start, m_end;
    int m_stop;
} Output;

/* what the first pass finds out, and the decoder that the second pass goes on with */
typedef struct {
    NeAACDecHandle m_dec;
    unsigned long m_rate;
    unsigned char m_channels;
    long long m_frames, m_decoded;
    long m_frameBytes;
    Output *m_out;
} Stream;

typedef int (*FrameFunc)(Stream *s, unsigned char *frame, int len);

static void flush(Output *o) {
    if (o->m_fill > 0 && !o->m_stop) {
        (*o->m_env)->SetByteArrayRegion(o->m_env, o->m_array, 0, o->m_fill, o->m_buf);
        (*o->m_env)->CallVoidMethod(o->m_env, o->m_obj, o->m_send, o->m_array, o->m_fill);
        // a throwing sendBuffer ends the conversion; the exception goes on to the caller
        if ((*o->m_env)->ExceptionCheck(o->m_env)) o->m_stop = 1;
    }
    o->m_fill = 0;
}

/* whether more bytes are wanted: the range goes on and sendBuffer hasn't thrown */
static int wants(Output *o) {
    return !o->m_stop && (o->m_end <= 0 || o->m_pos < o->m_end);
}

/* data == NULL emits zeros */
static void emit(Output *o, const void *data, long long len) {
    const unsigned char *p = data;
    while (len > 0 && wants(o)) {
        long long n = len;
        if (o->m_pos < o->m_start) {
            n = o->m_start - o->m_pos < len ? o->m_start - o->m_pos : len;
        } else {
            if (o->m_end > 0 && o->m_end - o->m_pos < n) n = o->m_end - o->m_pos;
            if (SEND_SIZE - o->m_fill < n) n = SEND_SIZE - o->m_fill;
            if (p) memcpy(o->m_buf + o->m_fill, p, n); else memset(o->m_buf + o->m_fill, 0, n);
            o->m_fill += n;
            if (o->m_fill == SEND_SIZE) flush(o);
        }
        o->m_pos += n;
        len -= n;
        if (p) p += n;
    }
}

/* Reads the transport stream: PAT, then PMT, then the PES payloads of the first AAC (ADTS) stream,
 * cut into ADTS frames that go to onFrame. Returns -1 when the file can't be read. */
static int demux(const char *fileName, FrameFunc onFrame, Stream *s) {
    FILE *f = fopen(fileName, "rb");
    if (!f) return -1;
    unsigned char pkt[TS_PACKET], adts[8192 + TS_PACKET];
    int pmtPid = -1, audioPid = -1, inPes = 0, fill = 0, go = 1;
    while (go && fread(pkt, 1, TS_PACKET, f) == TS_PACKET) {
        if (pkt[0] != 0x47) continue;
        int pusi = pkt[1] & 0x40, pid = ((pkt[1] & 0x1F) << 8) | pkt[2], afc = (pkt[3] >> 4) & 3;
        int p = 4;
        if (afc & 2) p += 1 + pkt[4];
        if (!(afc & 1) || p >= TS_PACKET) continue;
        if ((pid == 0 || pid == pmtPid) && audioPid < 0) {
            if (!pusi) continue;
            p += 1 + pkt[p]; // pointer field
            if (p + 12 > TS_PACKET) continue;
            int secEnd = p + 3 + (((pkt[p + 1] & 0x0F) << 8) | pkt[p + 2]) - 4;
            if (secEnd > TS_PACKET) secEnd = TS_PACKET;
            if (pid == 0 && pkt[p] == 0x00) {
                for (int i = p + 8; i + 4 <= secEnd; i += 4) {
                    if ((pkt[i] << 8 | pkt[i + 1]) != 0) { // program 0 is the network PID
                        pmtPid = ((pkt[i + 2] & 0x1F) << 8) | pkt[i + 3];
                        break;
                    }
                }
            } else if (pid == pmtPid && pkt[p] == 0x02) {
                int i = p + 12 + (((pkt[p + 10] & 0x0F) << 8) | pkt[p + 11]);
                for (; i + 5 <= secEnd; i += 5 + (((pkt[i + 3] & 0x0F) << 8) | pkt[i + 4])) {
                    if (pkt[i] == 0x0F) { audioPid = ((pkt[i + 1] & 0x1F) << 8) | pkt[i + 2]; break; }
                }
            }
            continue;
        }
        if (pid != audioPid) continue;
        if (pusi) {
            // PES header: start code, stream id, length, two flag bytes, header data length
            if (p + 9 > TS_PACKET || pkt[p] || pkt[p + 1] || pkt[p + 2] != 1) { inPes = 0; continue; }
            p += 9 + pkt[p + 8];
            inPes = 1;
        }
        if (!inPes || p >= TS_PACKET) continue;
        memcpy(adts + fill, pkt + p, TS_PACKET - p);
        fill += TS_PACKET - p;
        // cut out every whole ADTS frame; bytes without a sync word are skipped
        int q = 0;
        while (go && fill - q >= 7) {
            unsigned char *h = adts + q;
            int len = ((h[3] & 3) << 11) | (h[4] << 3) | (h[5] >> 5);
            if (h[0] != 0xFF || (h[1] & 0xF6) != 0xF0 || len < 7) { q++; continue; }
            if (fill - q < len) break;
            go = onFrame(s, h, len);
            q += len;
        }
        memmove(adts, adts + q, fill - q);
        fill -= q;
        if (fill > 8192) fill = 0; // no frame is this long: drop what can't be one
    }
    fclose(f);
    return 0;
}

/* first pass: the decoder is set up from the first frame, the rest only counted */
static int countFrame(Stream *s, unsigned char *frame, int len) {
    if (s->m_frames == 0) {
        s->m_dec = NeAACDecOpen();
        if (NeAACDecInit(s->m_dec, frame, len, &s->m_rate, &s->m_channels) < 0 || !s->m_channels) return 0;
        // with implicit SBR the decoder doubles the rate, and so the samples of each frame
        unsigned long inRate = s_rates[(frame[2] >> 2) & 0x0F];
        s->m_frameBytes = 1024L * s->m_channels * 2 * (inRate ? s->m_rate / inRate : 1);
    }
    s->m_frames++;
    return 1;
}

/* second pass: every frame gives m_frameBytes, zeros standing for what the decoder didn't give */
static int decodeFrame(Stream *s, unsigned char *frame, int len) {
    // a recording that grew since the first pass still gives the length in the header
    if (s->m_decoded++ >= s->m_frames) return 0;
    NeAACDecFrameInfo info;
    void *pcm = NeAACDecDecode(s->m_dec, &info, frame, len);
    long n = (pcm && !info.error) ? (long) info.samples * 2 : 0;
    if (n > s->m_frameBytes) n = s->m_frameBytes;
    emit(s->m_out, pcm, n);
    emit(s->m_out, NULL, s->m_frameBytes - n);
    return wants(s->m_out);
}

static long long dataSize(Stream *s) {
    return s->m_frames * s->m_frameBytes;
}

/* the WAV's length, header included; 0 when there is no AAC stream */
static long long scan(const char *fileName, Stream *s) {
    memset(s, 0, sizeof(*s));
    if (demux(fileName, countFrame, s) < 0 || s->m_frameBytes == 0) return 0;
    return 44 + dataSize(s);
}

static void put16(unsigned char *p, unsigned long v) {
    p[0] = v; p[1] = v >> 8;
}

static void put32(unsigned char *p, unsigned long v) {
    put16(p, v); put16(p + 2, v >> 16);
}

JNIEXPORT jlong JNICALL Java_com_britevan_AAC2WAV_get_1StreamLength(JNIEnv *env, jobject obj, jstring fileName) {
    Stream s;
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    long long length = scan(name, &s);
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    if (s.m_dec) NeAACDecClose(s.m_dec);
    return length;
}

JNIEXPORT jint JNICALL Java_com_britevan_AAC2WAV_convert_1AAC2WAV(JNIEnv *env, jobject obj, jstring fileName,
                                                               jlong position, jlong end) {
    Stream s = {0};
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    int result = 1;
    Output *o = calloc(1, sizeof(Output));
    if (o && scan(name, &s) > 0) {
        o->m_env = env;
        o->m_obj = obj;
        o->m_send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "sendBuffer", "([BI)V");
        o->m_array = (*env)->NewByteArray(env, SEND_SIZE);
        o->m_start = position;
        o->m_end = end;
        s.m_out = o;
        // 44-byte RIFF/WAVE header: 16-bit PCM at the decoder's rate and channels
        unsigned char h[44];
        memcpy(h, "RIFF", 4);
        put32(h + 4, 36 + dataSize(&s));
        memcpy(h + 8, "WAVEfmt ", 8);
        put32(h + 16, 16);
        put16(h + 20, 1);
        put16(h + 22, s.m_channels);
        put32(h + 24, s.m_rate);
        put32(h + 28, s.m_rate * s.m_channels * 2);
        put16(h + 32, s.m_channels * 2);
        put16(h + 34, 16);
        memcpy(h + 36, "data", 4);
        put32(h + 40, dataSize(&s));
        emit(o, h, 44);
        demux(name, decodeFrame, &s);
        flush(o);
        result = 0;
    }
    free(o);
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    if (s.m_dec) NeAACDecClose(s.m_dec);
    return result;
}
