/* Stand-in for aster_zk, the native prover library, which cannot be had: the exports that ZkLib
 * binds through JNA, ZkBridge's ABI version, buffer layouts and error codes. The "prover" is a
 * plain stand-in: each proof is an Argon2 digest of its request, no real zero-knowledge proof.
 * Proof-of-work is a real search over Argon2id (Debian's libargon2: m KiB, t passes). */
#include <argon2.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define ABI_V 2
#define INFO_LEN 45
#define PROVE_LEN 1253
#define PAY_REQ_LEN 2658
#define PROOF_LEN 512
#define POW_OUT_LEN 28
enum { E_BAD = -1, E_PROVER = -5, E_OOM = -6 };

static pthread_mutex_t pay_mu = PTHREAD_MUTEX_INITIALIZER;
static int pay_held, pay_net = -1;
static uint8_t pay_key[32];

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void put_be(uint8_t *p, uint64_t v, int n) { while (n--) { p[n] = (uint8_t)v; v >>= 8; } }

static int code(int rc, int other) { return rc == ARGON2_OK ? 0 : rc == ARGON2_MEMORY_ALLOCATION_ERROR ? E_OOM : other; }

/* Argon2id with the lightest cost, used as a keyed hash of any output length. */
static int digest(const void *in, size_t len, const char *salt, int net, uint8_t *out, size_t outLen) {
    uint8_t s[32] = {0};
    snprintf((char *)s, sizeof s, "aster_zk %s %d", salt, net);
    return code(argon2id_hash_raw(1, 8, 1, in, len, s, sizeof s, out, outLen), E_PROVER);
}

static int bench_json(const char *what, int net, int reps, char *out, int cap, int (*one)(int, uint8_t *)) {
    uint8_t proof[PROOF_LEN];
    int64_t t0 = now_ms();
    for (int i = 0; i < reps; i++) { int rc = one(net, proof); if (rc < 0) return rc; }
    int64_t ms = now_ms() - t0;
    int n = snprintf(out, cap, "{\"what\":\"%s\",\"net\":%d,\"reps\":%d,\"total_ms\":%lld,\"avg_ms\":%.3f,\"proof_len\":%d}",
        what, net, reps, (long long)ms, (double)ms / reps, PROOF_LEN);
    return n < 0 || n >= cap ? E_BAD : n;
}

int aster_zk_abi(void) { return ABI_V; }

/* info: [0] ABI_V, [1..4] PROVE_LEN, [5..8] proof length, [9..12] PAY_REQ_LEN (big-endian u32),
 * [13..44] the stand-in circuit's digest for net. */
int aster_zk_info(int net, uint8_t *out, int cap) {
    if ((net != 0 && net != 1) || cap < INFO_LEN) return E_BAD;
    out[0] = ABI_V;
    put_be(out + 1, PROVE_LEN, 4);
    put_be(out + 5, PROOF_LEN, 4);
    put_be(out + 9, PAY_REQ_LEN, 4);
    int rc = digest("circuit", 7, "circuit", net, out + 13, 32);
    return rc < 0 ? rc : INFO_LEN;
}

int aster_zk_prove(const uint8_t *req, int reqLen, uint8_t *out, int outCap) {
    if (reqLen != PROVE_LEN || outCap < PROOF_LEN) return E_BAD;
    int rc = digest(req, reqLen, "prove", 0, out, PROOF_LEN);
    return rc < 0 ? rc : PROOF_LEN;
}

static int bench_prove(int net, uint8_t *proof) {
    uint8_t req[PROVE_LEN];
    memset(req, net, sizeof req);
    return aster_zk_prove(req, sizeof req, proof, PROOF_LEN);
}

int aster_zk_bench(int net, int reps, char *out, int cap) {
    if ((net != 0 && net != 1) || reps < 1) return E_BAD;
    return bench_json("prove", net, reps, out, cap, bench_prove);
}

/* The pay engine is the per-net key; held, it stays loaded between calls. */
int aster_zk_pay_hold(int on) {
    pthread_mutex_lock(&pay_mu);
    pay_held = on != 0;
    if (!pay_held) { memset(pay_key, 0, sizeof pay_key); pay_net = -1; }
    pthread_mutex_unlock(&pay_mu);
    return 0;
}

static int pay_load(int net) {
    if (pay_net == net) return 0;
    int rc = digest("pay", 3, "pay-key", net, pay_key, sizeof pay_key);
    pay_net = rc < 0 ? -1 : net;
    return rc;
}

int aster_zk_pay_warm(int net) {
    if (net != 0 && net != 1) return E_BAD;
    pthread_mutex_lock(&pay_mu);
    int rc = pay_load(net);
    if (!pay_held) pay_net = -1;
    pthread_mutex_unlock(&pay_mu);
    return rc;
}

int aster_zk_pay_prove(int net, const uint8_t *req, int reqLen, uint8_t *out, int outCap) {
    if ((net != 0 && net != 1) || reqLen != PAY_REQ_LEN || outCap < PROOF_LEN) return E_BAD;
    pthread_mutex_lock(&pay_mu);
    int rc = pay_load(net);
    if (rc == 0) {
        uint8_t in[32 + PAY_REQ_LEN];
        memcpy(in, pay_key, 32);
        memcpy(in + 32, req, PAY_REQ_LEN);
        rc = digest(in, sizeof in, "pay", net, out, PROOF_LEN);
        memset(in, 0, sizeof in);
    }
    if (!pay_held) pay_net = -1;
    pthread_mutex_unlock(&pay_mu);
    return rc < 0 ? rc : PROOF_LEN;
}

static int bench_pay(int net, uint8_t *proof) {
    uint8_t req[PAY_REQ_LEN];
    memset(req, net, sizeof req);
    return aster_zk_pay_prove(net, req, sizeof req, proof, PROOF_LEN);
}

int aster_zk_pay_bench(int net, int reps, char *out, int cap) {
    if ((net != 0 && net != 1) || reps < 1) return E_BAD;
    return bench_json("payProve", net, reps, out, cap, bench_pay);
}

/* One proof-of-work hash: Argon2id(key | week | nonce, salt anchor | d | net), m KiB, t passes. */
static int pow_hash(int net, const uint8_t *key, uint32_t week, const uint8_t *anchor, uint32_t mKib,
    uint32_t t, int64_t d, uint64_t nonce, uint8_t *h) {
    uint8_t pwd[44], salt[41];
    memcpy(pwd, key, 32);
    put_be(pwd + 32, week, 4);
    put_be(pwd + 36, nonce, 8);
    memcpy(salt, anchor, 32);
    put_be(salt + 32, (uint64_t)d, 8);
    salt[40] = (uint8_t)net;
    return code(argon2id_hash_raw(t, mKib, 1, pwd, sizeof pwd, salt, sizeof salt, h, 32), E_BAD);
}

static int zero_bits(const uint8_t *h) {
    int n = 0;
    for (int i = 0; i < 32 && n == 8 * i; i++) for (int b = 7; b >= 0 && !(h[i] >> b & 1); b--) n++;
    return n;
}

/* out: [0..11] ticket (week u32, nonce u64), [12..19] next nonce, [20..27] attempts, big-endian.
 * Returns 1 when a nonce from start gives preBits leading zero bits within ms, else 0. */
int aster_pow_mine(int net, const uint8_t *key, int week, const uint8_t *anchor, int mKib, int t,
    int64_t d, int preBits, int64_t start, int ms, uint8_t *out, int cap) {
    if ((net != 0 && net != 1) || cap < POW_OUT_LEN) return E_BAD;
    uint8_t h[32];
    uint64_t nonce = (uint64_t)start, attempts = 0;
    int64_t end = now_ms() + (uint32_t)ms;
    int found = 0;
    memset(out, 0, POW_OUT_LEN);
    while (!found && now_ms() < end) {
        int rc = pow_hash(net, key, (uint32_t)week, anchor, (uint32_t)mKib, (uint32_t)t, d, nonce, h);
        if (rc < 0) return rc;
        attempts++;
        if (zero_bits(h) >= (uint32_t)preBits) {
            found = 1;
            put_be(out, (uint32_t)week, 4);
            put_be(out + 4, nonce, 8);
        }
        nonce++;
    }
    put_be(out + 12, nonce, 8);
    put_be(out + 20, attempts, 8);
    return found;
}

int aster_pow_bench(int mKib, int t, int preBits, int ms, char *out, int cap) {
    uint8_t key[32] = {0}, anchor[32] = {0}, h[32];
    uint64_t n = 0, hits = 0;
    int64_t t0 = now_ms(), el;
    while ((el = now_ms() - t0) < ms || n == 0) {
        int rc = pow_hash(0, key, 0, anchor, (uint32_t)mKib, (uint32_t)t, 0, n, h);
        if (rc < 0) return rc;
        n++;
        if (zero_bits(h) >= (uint32_t)preBits) hits++;
    }
    int c = snprintf(out, cap, "{\"m_kib\":%u,\"t\":%u,\"pre_bits\":%u,\"ms\":%lld,\"hashes\":%llu,\"hits\":%llu,\"hps\":%.2f}",
        (uint32_t)mKib, (uint32_t)t, (uint32_t)preBits, (long long)el, (unsigned long long)n,
        (unsigned long long)hits, el > 0 ? n * 1000.0 / el : 0.0);
    return c < 0 || c >= cap ? E_BAD : c;
}
