/* Stand-in for libaster_ygg.so, the native mesh library (an embedded Yggdrasil node and the
 * network core, in Rust behind UniFFI), which cannot be had. It exports the UniFFI ABI that the
 * uniffi.aster_ygg bindings call (contract 26, the checksums they compare, RustBuffer layout) and
 * computes each answer from its inputs, keeping its state in memory. No mesh and no TLS: the node
 * identity comes from the keypair, datagrams reach only the echo key (PING:x -> PONG:x) and the node
 * itself, and every connection is plain TCP (WebSocket and HTTP/1.1 over it). Settings (environment):
 *   ASTER_YGG_MESH_HOST  host every mesh (200::/7) connection goes to, port kept (default 127.0.0.1)
 *   ASTER_YGG_SITE_HOST, ASTER_YGG_SITE_PORT  where site visits go (default: the ticket's entry)
 *   ASTER_YGG_FETCH_BASE  net_fetch sends https:// URLs to this http:// base instead (path kept) */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;
typedef RustCallStatus St;

/* YggException variants, 1-based as the bindings read them. */
enum { DENIED = 1, UNCONFIGURED, BAD_CONFIG, BAD_KEY, NO_NODE, ALREADY_RUNNING, PROXY, TLS, WS_HANDSHAKE,
       TIMEOUT, LIMIT, IO };
enum { MESH, WS, SITE };
#define ECHO_KEY "8a2c8cc1d809555657f551b1c4df55ff72f947eaa4a31aaac53f2a001fc8cc9a"
#define MAX_CONNS 256
#define MAX_PEERS 64

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static const char *env_or(const char *k, const char *d) { const char *v = getenv(k); return v && *v ? v : d; }

/* ---- buffers: a growable writer, big-endian values, UniFFI's i32-prefixed strings ---- */
typedef struct { uint8_t *p; size_t n, cap; } W;
static void put(W *w, const void *s, size_t n) {
    if (!w->p || w->n + n + 1 > w->cap) { w->cap = (w->n + n) * 2 + 64; w->p = realloc(w->p, w->cap); }
    if (n) memcpy(w->p + w->n, s, n);
    w->n += n;
    w->p[w->n] = 0;
}
static void be(W *w, uint64_t v, int n) { uint8_t b[8]; for (int i = 0; i < n; i++) b[i] = v >> (8 * (n - 1 - i)); put(w, b, n); }
static void wbytes(W *w, const void *s, size_t n) { be(w, n, 4); put(w, s, n); }
static void wstr(W *w, const char *s) { wbytes(w, s, strlen(s)); }
static void wf(W *w, const char *fmt, ...) {
    char b[8192]; va_list a; va_start(a, fmt); int n = vsnprintf(b, sizeof b, fmt, a); va_end(a);
    put(w, b, n < (int)sizeof b ? n : (int)sizeof b - 1);
}
static RustBuffer rb(W *w) { put(w, "", 0); return (RustBuffer){w->cap, w->n, w->p}; }
static RustBuffer rb_str(const char *s) { W w = {0}; put(&w, s, strlen(s)); return rb(&w); }
static RustBuffer rb_bytes(const void *s, size_t n) { W w = {0}; wbytes(&w, s, n); return rb(&w); }

typedef struct { const uint8_t *p; size_t n, o; } R;
static uint64_t rd_be(R *r, int n) { uint64_t v = 0; while (n--) v = v << 8 | (r->o < r->n ? r->p[r->o++] : 0); return v; }
static char *rd_bytes(R *r, size_t *len) {
    size_t l = rd_be(r, 4);
    if (l > r->n - r->o) l = r->n - r->o;
    char *s = malloc(l + 1);
    memcpy(s, r->p + r->o, l);
    s[l] = 0;
    r->o += l;
    if (len) *len = l;
    return s;
}
/* Lifted arguments: the callee owns each RustBuffer and frees it. */
static char *arg_str(RustBuffer b) {
    char *s = malloc(b.len + 1);
    if (b.len) memcpy(s, b.data, b.len);
    s[b.len] = 0;
    free(b.data);
    return s;
}
static uint8_t *arg_bytes(RustBuffer b, size_t *n) {
    R r = {b.data, b.len, 0};
    uint8_t *s = (uint8_t *)rd_bytes(&r, n);
    free(b.data);
    return s;
}

static void fail(St *st, int variant, const char *fmt, ...) {
    char m[512]; va_list a; va_start(a, fmt); vsnprintf(m, sizeof m, fmt, a); va_end(a);
    W w = {0};
    be(&w, variant, 4);
    wstr(&w, m);
    st->code = 1;
    st->error_buf = rb(&w);
}

/* ---- tiny JSON reading: the value after "key": anywhere in the text ---- */
static const char *jfind(const char *j, const char *key) {
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\"", key);
    for (const char *p = j; j && (p = strstr(p, pat)); p++) {
        const char *q = p + strlen(pat);
        while (isspace((unsigned char)*q)) q++;
        if (*q != ':') continue;
        for (q++; isspace((unsigned char)*q); q++) {}
        return q;
    }
    return NULL;
}
static void jstr(const char *j, const char *key, char *out, size_t n) {
    const char *p = jfind(j, key);
    size_t o = 0;
    if (p && *p == '"')
        for (p++; *p && *p != '"' && o + 1 < n; p++) { if (*p == '\\' && p[1]) p++; out[o++] = *p; }
    out[o] = 0;
}
static long jnum(const char *j, const char *key) { const char *p = jfind(j, key); return p ? strtol(p, NULL, 10) : 0; }
/* Length of the array or object at p. */
static size_t jlen(const char *p) {
    int depth = 0, in_str = 0;
    const char *q = p;
    for (; *q; q++) {
        if (in_str) { if (*q == '\\' && q[1]) q++; else if (*q == '"') in_str = 0; }
        else if (*q == '"') in_str = 1;
        else if (*q == '[' || *q == '{') depth++;
        else if ((*q == ']' || *q == '}') && --depth == 0) return q + 1 - p;
    }
    return q - p;
}
/* Makes a text safe inside a JSON string. */
static void clean(char *s) { for (; *s; s++) if (*s == '"' || *s == '\\' || (unsigned char)*s < 0x20) *s = '_'; }

static void hex(char *out, const uint8_t *b, size_t n) { for (size_t i = 0; i < n; i++) sprintf(out + 2 * i, "%02x", b[i]); }
static int unhex(uint8_t *out, const char *s, size_t n) {
    if (strlen(s) != 2 * n) return -1;
    for (size_t i = 0; i < n; i++) {
        unsigned v;
        if (!isxdigit((unsigned char)s[2 * i]) || !isxdigit((unsigned char)s[2 * i + 1]) || sscanf(s + 2 * i, "%2x", &v) != 1) return -1;
        out[i] = v;
    }
    return 0;
}

/* "scheme://host:port/rest" -> host (no brackets), port (dflt when absent) and the rest, or NULL. */
static const char *hostport(const char *uri, char *host, size_t hn, int *port, int dflt) {
    const char *p = strstr(uri, "://"), *e;
    p = p ? p + 3 : uri;
    if (*p == '[') {
        if (!(e = strchr(p, ']'))) return NULL;
        snprintf(host, hn, "%.*s", (int)(e - p - 1), p + 1);
        e++;
    } else {
        e = p + strcspn(p, ":/?");
        snprintf(host, hn, "%.*s", (int)(e - p), p);
    }
    *port = dflt;
    if (*e == ':') *port = strtol(e + 1, (char **)&e, 10);
    return *host && *port > 0 && *port < 65536 ? e : NULL;
}
static int is_ygg(const char *h) { struct in6_addr a; return inet_pton(AF_INET6, h, &a) == 1 && (a.s6_addr[0] & 0xfe) == 2; }
static int is_loopback(const char *h) {
    struct in_addr a4; struct in6_addr a6;
    if (!strcmp(h, "localhost")) return 1;
    if (inet_pton(AF_INET, h, &a4) == 1) return (ntohl(a4.s_addr) >> 24) == 127;
    return inet_pton(AF_INET6, h, &a6) == 1 && IN6_IS_ADDR_LOOPBACK(&a6);
}

/* ---- sockets ---- */
/* Connects within ms; -1 with *timed_out set when the time ran out. */
static int dial(const char *host, int port, int64_t ms, int *timed_out) {
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *ai, *a;
    char ps[8];
    int fd = -1;
    *timed_out = 0;
    snprintf(ps, sizeof ps, "%d", port);
    if (getaddrinfo(host, ps, &hints, &ai)) return -1;
    for (a = ai; a; a = a->ai_next) {
        fd = socket(a->ai_family, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
        if (fd < 0) continue;
        if (connect(fd, a->ai_addr, a->ai_addrlen) == 0 || errno == EINPROGRESS) {
            struct pollfd p = {fd, POLLOUT, 0};
            int r = poll(&p, 1, ms > 0 ? (int)ms : 1), err = 0;
            socklen_t l = sizeof err;
            if (r > 0 && !getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &l) && !err) break;
            if (r == 0) *timed_out = 1;
            else errno = err;
        }
        close(fd);
        fd = -1;
    }
    freeaddrinfo(ai);
    if (fd >= 0) fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    return fd;
}
static int send_all(int fd, const void *b, size_t n) {
    for (size_t o = 0; o < n;) {
        ssize_t r = send(fd, (const char *)b + o, n - o, MSG_NOSIGNAL);
        if (r <= 0) return -1;
        o += r;
    }
    return 0;
}
/* Reads what arrives before the deadline: >0 bytes, 0 at end of stream, -1 error, -2 timeout. */
static ssize_t read_until(int fd, W *in, int64_t deadline) {
    char b[16384];
    int64_t left = deadline - now_ms();
    struct pollfd p = {fd, POLLIN, 0};
    if (left <= 0 || poll(&p, 1, (int)left) == 0) return -2;
    ssize_t r = recv(fd, b, sizeof b, 0);
    if (r > 0) put(in, b, r);
    return r;
}

/* ---- state ---- */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t dg_cv = PTHREAD_COND_INITIALIZER;
typedef struct { int on; uint8_t key[64]; char addr[INET6_ADDRSTRLEN]; int64_t since; int peers, rotations; } Ident;
static Ident node, eph;
static struct { char uri[512]; int64_t up_since; } peers[MAX_PEERS];
static int npeers;
typedef struct Dg { char from[65]; uint8_t *b; size_t n; struct Dg *next; } Dg;
static Dg *dg_head;
static char *policy;
static int diag, configured, net_changes;
static uint8_t secret[256];
static size_t secret_n;

/* A connection (mesh stream, WebSocket) or a site visit; the table holds one reference. */
typedef struct Conn {
    uint64_t id;
    int type, fd, refs, gone, closed, code, port, msg_op;
    char kind[16], host[256], sni[256], via[256], name[256];
    uint64_t sent, rcvd;
    W in, msg;
    pthread_mutex_t wmu;
    struct Conn *next;
} Conn;
static Conn *conns;
static uint64_t last_id;

static Conn *conn_add(int type, int fd) {
    Conn *c = calloc(1, sizeof *c);
    c->type = type;
    c->fd = fd;
    c->refs = 1;
    pthread_mutex_init(&c->wmu, NULL);
    pthread_mutex_lock(&mu);
    c->id = ++last_id;
    c->next = conns;
    conns = c;
    pthread_mutex_unlock(&mu);
    return c;
}
static int conn_count(int type) { int n = 0; for (Conn *c = conns; c; c = c->next) n += c->type == type; return n; }
static Conn *conn_get(uint64_t id, int type) {
    pthread_mutex_lock(&mu);
    Conn *c = conns;
    while (c && (c->id != id || c->type != type)) c = c->next;
    if (c) c->refs++;
    pthread_mutex_unlock(&mu);
    return c;
}
static void conn_put(Conn *c) {
    pthread_mutex_lock(&mu);
    int last = --c->refs == 0;
    pthread_mutex_unlock(&mu);
    if (!last) return;
    if (c->fd >= 0) close(c->fd);
    free(c->in.p);
    free(c->msg.p);
    free(c);
}
/* Takes c out of the table and wakes any reader; the memory goes with the last reference. */
static void conn_drop(Conn *c) {
    pthread_mutex_lock(&mu);
    for (Conn **p = &conns; *p; p = &(*p)->next) if (*p == c) { *p = c->next; c->gone = 1; break; }
    pthread_mutex_unlock(&mu);
    if (c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
    conn_put(c);
}
static RustBuffer stat_json(Conn *c) {
    W w = {0};
    wf(&w, "{\"id\":%llu,\"kind\":\"%s\",\"host\":\"%s\",\"port\":%d,\"sni\":\"%s\",\"via\":\"%s\",\"open\":%s,"
           "\"sent\":%llu,\"recv\":%llu,\"closeCode\":%d}", (unsigned long long)c->id, c->kind, c->host, c->port,
       c->sni, c->via, c->closed ? "false" : "true", (unsigned long long)c->sent, (unsigned long long)c->rcvd, c->code);
    return rb(&w);
}

/* ---- identity: public key = second half of the 64-byte keypair; address in 200::/7 from it ---- */
static void ident_set(Ident *id, const uint8_t key[64]) {
    const uint8_t *pub = key + 32;
    uint8_t a[16] = {0x02};
    int lead = 0, out = 16;
    while (lead < 256 && !(pub[lead / 8] & (0x80 >> lead % 8))) lead++;
    a[1] = lead;
    /* the bits after the leading zeros and the first one bit fill the rest */
    for (int i = lead + 1; i < 256 && out < 128; i++, out++)
        if (pub[i / 8] & (0x80 >> i % 8)) a[out / 8] |= 0x80 >> out % 8;
    memcpy(id->key, key, 64);
    inet_ntop(AF_INET6, a, id->addr, sizeof id->addr);
    id->on = 1;
    id->since = now_ms();
}
static RustBuffer eph_json(void) {
    W w = {0};
    char pub[65];
    hex(pub, eph.key + 32, 32);
    if (!eph.on) wf(&w, "{\"running\":false,\"rotations\":%d}", eph.rotations);
    else wf(&w, "{\"running\":true,\"address\":\"%s\",\"pubkey\":\"%s\",\"peers\":%d,\"uptimeMs\":%lld,\"rotations\":%d}",
            eph.addr, pub, eph.peers, (long long)(now_ms() - eph.since), eph.rotations);
    return rb(&w);
}

/* ---- UniFFI scaffolding ---- */
uint32_t ffi_aster_ygg_uniffi_contract_version(void) { return 26; }
#define CK(name, v) uint16_t uniffi_aster_ygg_checksum_func_##name(void) { return v; }
CK(datagram_poll, 48087) CK(datagram_send, 31255) CK(eph_rotate, 46360) CK(eph_start, 40877) CK(eph_status, 19127)
CK(eph_stop, 8955) CK(mesh_close, 30028) CK(mesh_open, 45456) CK(mesh_open_tls, 17558) CK(mesh_read, 34993)
CK(mesh_stat, 14895) CK(mesh_write, 51776) CK(net_configure, 13822) CK(net_configure_secret, 59615)
CK(net_fetch, 1403) CK(net_network_changed, 41635) CK(net_open, 27783) CK(net_probe, 17841)
CK(net_set_build_flags, 2713) CK(net_status, 21801) CK(node_address, 48353) CK(node_pubkey_hex, 11494)
CK(node_start, 63475) CK(node_stop, 62778) CK(peer_add, 20028) CK(peer_list, 11370) CK(peer_remove, 17513)
CK(router_refresh, 4566) CK(site_close, 52746) CK(site_close_all, 15164) CK(site_fetch, 16593)
CK(site_live, 45969) CK(site_open, 52483) CK(site_prepare, 34184) CK(ws_close, 40870) CK(ws_recv, 22794)
CK(ws_send, 34562) CK(ws_stat, 27342)

RustBuffer ffi_aster_ygg_rustbuffer_alloc(uint64_t size, St *st) {
    (void)st;
    return (RustBuffer){size, size, calloc(1, size ? size : 1)};
}
RustBuffer ffi_aster_ygg_rustbuffer_from_bytes(ForeignBytes b, St *st) {
    RustBuffer r = ffi_aster_ygg_rustbuffer_alloc(b.len, st);
    if (b.len) memcpy(r.data, b.data, b.len);
    return r;
}
void ffi_aster_ygg_rustbuffer_free(RustBuffer b, St *st) { (void)st; free(b.data); }
RustBuffer ffi_aster_ygg_rustbuffer_reserve(RustBuffer b, uint64_t additional, St *st) {
    (void)st;
    if (b.capacity - b.len < additional) { b.capacity = b.len + additional; b.data = realloc(b.data, b.capacity ? b.capacity : 1); }
    return b;
}

/* ---- node ---- */
static int peer_ok(const char *uri) {
    static const char *schemes[] = {"tcp://", "tls://", "quic://", "ws://", "wss://"};
    char host[256];
    int port;
    for (int i = 0; i < 5; i++)
        if (!strncmp(uri, schemes[i], strlen(schemes[i]))) return hostport(uri, host, sizeof host, &port, 0) != NULL;
    return 0;
}
/* Adds uri under the lock; 0 when added or already there. */
static int peer_add_locked(const char *uri) {
    if (!peer_ok(uri) || strlen(uri) >= sizeof peers[0].uri) return BAD_CONFIG;
    for (int i = 0; i < npeers; i++) if (!strcmp(peers[i].uri, uri)) return 0;
    if (npeers == MAX_PEERS) return LIMIT;
    strcpy(peers[npeers].uri, uri);
    peers[npeers++].up_since = 0;
    return 0;
}

RustBuffer uniffi_aster_ygg_fn_func_node_start(RustBuffer keypair_hex, RustBuffer peer_seq, St *st) {
    char *kp = arg_str(keypair_hex);
    R r = {peer_seq.data, peer_seq.len, 0};
    uint8_t key[64];
    int n = rd_be(&r, 4), err = 0;
    RustBuffer out = {0};
    if (*kp ? unhex(key, kp, 64) : (getrandom(key, 64, 0) != 64)) { fail(st, BAD_KEY, "keypair must be 128 hex digits"); goto done; }
    pthread_mutex_lock(&mu);
    if (node.on) err = ALREADY_RUNNING;
    else {
        npeers = 0;
        for (int i = 0; i < n && !err; i++) { char *u = rd_bytes(&r, NULL); if ((err = peer_add_locked(u))) fail(st, err, "bad peer %s", u); free(u); }
        if (!err) ident_set(&node, key);
    }
    pthread_mutex_unlock(&mu);
    if (err == ALREADY_RUNNING) fail(st, err, "node already running");
    if (err) goto done;
    W w = {0};
    char pub[65], full[129];
    hex(pub, key + 32, 32);
    hex(full, key, 64);
    wstr(&w, node.addr);
    wstr(&w, pub);
    wstr(&w, full);
    out = rb(&w);
done:
    free(kp);
    free(peer_seq.data);
    return out;
}

/* Runs the body under the lock when the node is on, else fails with NoNode. */
#define WITH_NODE(st, ...) do { pthread_mutex_lock(&mu); if (!node.on) { pthread_mutex_unlock(&mu); fail(st, NO_NODE, "node not running"); } \
    else { __VA_ARGS__; pthread_mutex_unlock(&mu); } } while (0)

void uniffi_aster_ygg_fn_func_node_stop(St *st) {
    WITH_NODE(st, {
        node.on = 0;
        npeers = 0;
        while (dg_head) { Dg *d = dg_head; dg_head = d->next; free(d->b); free(d); }
        pthread_cond_broadcast(&dg_cv);
    });
}
RustBuffer uniffi_aster_ygg_fn_func_node_address(St *st) { RustBuffer r = {0}; WITH_NODE(st, r = rb_str(node.addr)); return r; }
RustBuffer uniffi_aster_ygg_fn_func_node_pubkey_hex(St *st) {
    RustBuffer r = {0};
    char pub[65];
    WITH_NODE(st, { hex(pub, node.key + 32, 32); r = rb_str(pub); });
    return r;
}
void uniffi_aster_ygg_fn_func_router_refresh(St *st) { WITH_NODE(st, {}); }

void uniffi_aster_ygg_fn_func_peer_add(RustBuffer uri, St *st) {
    char *u = arg_str(uri);
    int err = 0;
    WITH_NODE(st, err = peer_add_locked(u));
    if (err) fail(st, err, "cannot add peer %s", u);
    free(u);
}
void uniffi_aster_ygg_fn_func_peer_remove(RustBuffer uri, St *st) {
    char *u = arg_str(uri);
    int found = -1;
    WITH_NODE(st, {
        for (int i = 0; i < npeers; i++) if (!strcmp(peers[i].uri, u)) found = i;
        if (found >= 0) peers[found] = peers[--npeers];
    });
    if (found < 0 && !st->code) fail(st, BAD_CONFIG, "no such peer %s", u);
    free(u);
}
/* A peer is up while its host:port accepts a TCP connection on loopback; others are not dialed. */
RustBuffer uniffi_aster_ygg_fn_func_peer_list(St *st) {
    W w = {0};
    RustBuffer r = {0};
    WITH_NODE(st, {
        be(&w, npeers, 4);
        for (int i = 0; i < npeers; i++) {
            char host[256], err[320] = "", key[65] = "", *k = strstr(peers[i].uri, "key=");
            int port, to, fd = -1;
            int64_t t0 = now_ms();
            hostport(peers[i].uri, host, sizeof host, &port, 0);
            if (!is_loopback(host)) snprintf(err, sizeof err, "unreachable: %s is not on this machine", host);
            else if ((fd = dial(host, port, 300, &to)) < 0) snprintf(err, sizeof err, "dial: %s", to ? "timeout" : strerror(errno));
            double lat = now_ms() - t0;
            if (fd >= 0) close(fd);
            if (fd < 0) peers[i].up_since = 0;
            else if (!peers[i].up_since) peers[i].up_since = now_ms();
            if (k) snprintf(key, sizeof key, "%.64s", k + 4);
            wstr(&w, peers[i].uri);
            be(&w, fd >= 0, 1);
            be(&w, 0, 1);
            wstr(&w, key);
            double up = fd >= 0 ? (now_ms() - peers[i].up_since) / 1000.0 : 0, v[2] = {fd >= 0 ? lat : 0, up};
            for (int j = 0; j < 2; j++) { uint64_t bits; memcpy(&bits, &v[j], 8); be(&w, bits, 8); }
            be(&w, fd < 0, 1);
            if (fd < 0) wstr(&w, err);
        }
        r = rb(&w);
    });
    return r;
}

static void dg_push(const char *from, const uint8_t *b, size_t n) {
    Dg *d = calloc(1, sizeof *d), **t = &dg_head;
    snprintf(d->from, sizeof d->from, "%s", from);
    d->b = malloc(n + 1);
    memcpy(d->b, b, n);
    d->n = n;
    while (*t) t = &(*t)->next;
    *t = d;
    pthread_cond_broadcast(&dg_cv);
}
/* The echo node answers PING:x with PONG:x; a datagram to the node's own key comes back to it. */
uint64_t uniffi_aster_ygg_fn_func_datagram_send(RustBuffer pubkey_hex, RustBuffer bytes, St *st) {
    char *to = arg_str(pubkey_hex), self[65];
    size_t n;
    uint8_t *b = arg_bytes(bytes, &n), k[32];
    if (unhex(k, to, 32)) fail(st, BAD_KEY, "key must be 64 hex digits");
    else WITH_NODE(st, {
        hex(self, node.key + 32, 32);
        if (!strcasecmp(to, ECHO_KEY) && n >= 5 && !memcmp(b, "PING:", 5)) { memcpy(b, "PONG", 4); dg_push(ECHO_KEY, b, n); }
        else if (!strcasecmp(to, self)) dg_push(self, b, n);
    });
    free(to);
    free(b);
    return st->code ? 0 : n;
}
RustBuffer uniffi_aster_ygg_fn_func_datagram_poll(uint64_t timeout_ms, St *st) {
    RustBuffer r = {0};
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    ts.tv_sec += timeout_ms / 1000;
    ts.tv_nsec += (timeout_ms % 1000) * 1000000;
    if (ts.tv_nsec >= 1000000000) { ts.tv_sec++; ts.tv_nsec -= 1000000000; }
    WITH_NODE(st, {
        while (node.on && !dg_head && pthread_cond_timedwait(&dg_cv, &mu, &ts) == 0) {}
        Dg *d = node.on ? dg_head : NULL;
        if (!d) fail(st, node.on ? TIMEOUT : NO_NODE, node.on ? "no datagram" : "node stopped");
        else {
            W w = {0};
            dg_head = d->next;
            wstr(&w, d->from);
            wbytes(&w, d->b, d->n);
            r = rb(&w);
            free(d->b);
            free(d);
        }
    });
    return r;
}

/* ---- ephemeral node ---- */
RustBuffer uniffi_aster_ygg_fn_func_eph_start(RustBuffer peers_json, St *st) {
    char *pj = arg_str(peers_json);
    uint8_t key[64];
    int quotes = 0;
    RustBuffer r = {0};
    for (char *p = pj; *p; p++) quotes += *p == '"';
    getrandom(key, 64, 0);
    pthread_mutex_lock(&mu);
    if (eph.on) fail(st, ALREADY_RUNNING, "ephemeral node already running");
    else { int rot = eph.rotations; ident_set(&eph, key); eph.peers = quotes / 2; eph.rotations = rot; r = eph_json(); }
    pthread_mutex_unlock(&mu);
    free(pj);
    return r;
}
RustBuffer uniffi_aster_ygg_fn_func_eph_rotate(St *st) {
    uint8_t key[64];
    RustBuffer r = {0};
    getrandom(key, 64, 0);
    pthread_mutex_lock(&mu);
    if (!eph.on) fail(st, NO_NODE, "ephemeral node not running");
    else { int p = eph.peers, rot = eph.rotations + 1; ident_set(&eph, key); eph.peers = p; eph.rotations = rot; r = eph_json(); }
    pthread_mutex_unlock(&mu);
    return r;
}
RustBuffer uniffi_aster_ygg_fn_func_eph_status(St *st) {
    (void)st;
    pthread_mutex_lock(&mu);
    RustBuffer r = eph_json();
    pthread_mutex_unlock(&mu);
    return r;
}
void uniffi_aster_ygg_fn_func_eph_stop(St *st) {
    pthread_mutex_lock(&mu);
    if (!eph.on) fail(st, NO_NODE, "ephemeral node not running");
    eph.on = 0;
    pthread_mutex_unlock(&mu);
}

/* ---- network engine ---- */
void uniffi_aster_ygg_fn_func_net_set_build_flags(int8_t d, St *st) { (void)st; diag = d != 0; }
void uniffi_aster_ygg_fn_func_net_configure(RustBuffer json, St *st) {
    char *j = arg_str(json), *p = j + strspn(j, " \t\r\n");
    size_t l = *p == '{' ? jlen(p) : 0;
    if (!l || p[l - 1] != '}' || p[l + strspn(p + l, " \t\r\n")]) { fail(st, BAD_CONFIG, "policy must be a JSON object"); free(j); return; }
    pthread_mutex_lock(&mu);
    free(policy);
    policy = j;
    configured = 1;
    pthread_mutex_unlock(&mu);
}
void uniffi_aster_ygg_fn_func_net_configure_secret(RustBuffer password, St *st) {
    size_t n;
    uint8_t *b = arg_bytes(password, &n);
    if (n > sizeof secret) fail(st, LIMIT, "secret too long");
    else { pthread_mutex_lock(&mu); memcpy(secret, b, n); secret_n = n; pthread_mutex_unlock(&mu); }
    memset(b, 0, n);
    free(b);
}
void uniffi_aster_ygg_fn_func_net_network_changed(St *st) { (void)st; pthread_mutex_lock(&mu); net_changes++; pthread_mutex_unlock(&mu); }
RustBuffer uniffi_aster_ygg_fn_func_net_status(St *st) {
    (void)st;
    W w = {0};
    pthread_mutex_lock(&mu);
    const char *lkg = jfind(policy, "lkg");
    wf(&w, "{\"configured\":%s,\"diag\":%s,\"secret\":%s,\"node\":%s,\"eph\":%s,\"streams\":%d,\"netChanges\":%d,\"policy\":",
       configured ? "true" : "false", diag ? "true" : "false", secret_n ? "true" : "false", node.on ? "true" : "false",
       eph.on ? "true" : "false", conn_count(WS), net_changes);
    if (policy) put(&w, policy, strlen(policy)); else put(&w, "null", 4);
    put(&w, ",\"dnsLkg\":", 10);
    if (lkg && *lkg == '[') put(&w, lkg, jlen(lkg)); else put(&w, "[]", 2);
    put(&w, "}", 1);
    pthread_mutex_unlock(&mu);
    return rb(&w);
}

/* Where a target goes: mesh addresses and "ygg" targets to ASTER_YGG_MESH_HOST (node needed).
 * Returns 1 for the mesh, 0 for a direct connection, -1 on failure. */
static int route(St *st, const char *kind, const char *host, const char *ident, char *via, size_t vn) {
    int need_eph = ident && !strcmp(ident, "eph"), ygg = !strcmp(kind, "ygg") || is_ygg(host);
    pthread_mutex_lock(&mu);
    int ok = !ygg || (need_eph ? eph.on : node.on), allowed = !ygg || !policy || !strstr(policy, "\"yggEnabled\":false");
    pthread_mutex_unlock(&mu);
    if (!allowed) { fail(st, DENIED, "ygg disabled by policy"); return -1; }
    if (!ok) { fail(st, NO_NODE, "%s node not running", need_eph ? "ephemeral" : "ygg"); return -1; }
    snprintf(via, vn, "%s", ygg ? env_or("ASTER_YGG_MESH_HOST", "127.0.0.1") : host);
    return ygg;
}
static int need_config(St *st) {
    pthread_mutex_lock(&mu);
    int ok = configured;
    pthread_mutex_unlock(&mu);
    if (!ok) fail(st, UNCONFIGURED, "engine not configured");
    return ok;
}
static int dial_or_fail(St *st, const char *host, int port, int64_t ms) {
    int to, fd = dial(host, port, ms, &to);
    if (fd < 0) fail(st, to ? TIMEOUT : IO, "connect %s:%d: %s", host, port, to ? "timeout" : strerror(errno));
    return fd;
}

/* Plain HTTP/1.1 exchange over a fresh connection, read to its end. */
typedef struct { int status; char reason[128], mime[128], charset[64]; char *head; uint8_t *body; size_t body_n; } Resp;
static const char *http(const char *host, int port, W *req, int64_t ms, W *raw, Resp *r) {
    int64_t deadline = now_ms() + ms;
    int to, fd = dial(host, port, ms, &to);
    ssize_t n;
    if (fd < 0) return to ? "timeout" : "offline";
    if (send_all(fd, req->p, req->n)) { close(fd); return "offline"; }
    while ((n = read_until(fd, raw, deadline)) > 0) {}
    close(fd);
    if (n == -2) return "timeout";
    char *end = raw->p ? strstr((char *)raw->p, "\r\n\r\n") : NULL;
    memset(r, 0, sizeof *r);
    if (!end || sscanf((char *)raw->p, "HTTP/1.%*d %d %127[^\r]", &r->status, r->reason) < 1) return "upstream";
    *end = 0;
    r->head = strstr((char *)raw->p, "\r\n");
    r->body = (uint8_t *)end + 4;
    r->body_n = raw->n - (r->body - raw->p);
    int chunked = 0;
    for (char *l = r->head; l && *l; l = strstr(l + 2, "\r\n")) {
        char line[1024], *v;
        snprintf(line, sizeof line, "%.*s", (int)strcspn(l + 2, "\r"), l + 2);
        if (!strncasecmp(line, "content-type:", 13)) {
            sscanf(line + 13, " %127[^; ]", r->mime);
            for (v = r->mime; *v; v++) *v = tolower((unsigned char)*v);
            if ((v = strcasestr(line, "charset="))) sscanf(v + 8 + (v[8] == '"'), "%63[^; \"]", r->charset);
        }
        chunked |= !strncasecmp(line, "transfer-encoding:", 18) && strcasestr(line, "chunked");
    }
    if (chunked) {
        size_t i = 0, o = 0, len;
        char *nl;
        while (i < r->body_n && (nl = strstr((char *)r->body + i, "\r\n")) && (len = strtoul((char *)r->body + i, NULL, 16))) {
            i = (uint8_t *)nl - r->body + 2;
            if (len > r->body_n - i) len = r->body_n - i;
            memmove(r->body + o, r->body + i, len);
            o += len;
            i += len + 2;
        }
        r->body_n = o;
    }
    return NULL;
}

RustBuffer uniffi_aster_ygg_fn_func_net_fetch(RustBuffer url, uint64_t budget_ms, St *st) {
    char *u = arg_str(url), host[256], full[4096];
    const char *base = getenv("ASTER_YGG_FETCH_BASE"), *path, *err;
    int port;
    W req = {0}, raw = {0};
    Resp r;
    RustBuffer out = {0};
    snprintf(full, sizeof full, "%s", u);
    if (base && *base && !strncmp(u, "https://", 8)) { const char *p = u + 8 + strcspn(u + 8, "/?"); snprintf(full, sizeof full, "%s%s", base, p); }
    if (!need_config(st)) goto done;
    if (strncmp(full, "http://", 7) || !(path = hostport(full, host, sizeof host, &port, 80))) {
        fail(st, BAD_CONFIG, "only http:// URLs are fetched here: %s", full);
        goto done;
    }
    wf(&req, "GET %s%s HTTP/1.1\r\nHost: %s:%d\r\nAccept: */*\r\nConnection: close\r\n\r\n", *path == '/' ? "" : "/", path, host, port);
    if ((err = http(host, port, &req, budget_ms, &raw, &r))) fail(st, !strcmp(err, "timeout") ? TIMEOUT : IO, "fetch %s: %s", full, err);
    else if (r.status / 100 != 2) fail(st, IO, "fetch %s: http %d", full, r.status);
    else out = rb_bytes(r.body, r.body_n);
done:
    free(u);
    free(req.p);
    free(raw.p);
    return out;
}

RustBuffer uniffi_aster_ygg_fn_func_net_probe(RustBuffer target_json, uint64_t budget_ms, St *st) {
    char *t = arg_str(target_json), host[256], kind[16], ident[8], via[256];
    int port = jnum(t, "port"), fd, to;
    RustBuffer out = {0};
    jstr(t, "host", host, sizeof host);
    jstr(t, "kind", kind, sizeof kind);
    jstr(t, "ident", ident, sizeof ident);
    clean(host);
    if (!need_config(st)) goto done;
    if (!*host || port < 1 || port > 65535) { fail(st, BAD_CONFIG, "probe needs host and port"); goto done; }
    if (route(st, kind, host, ident, via, sizeof via) < 0) goto done;
    int64_t t0 = now_ms();
    fd = dial(via, port, budget_ms, &to);
    W w = {0};
    wf(&w, "{\"ok\":%s,\"host\":\"%s\",\"port\":%d,\"via\":\"%s\",\"ms\":%lld", fd >= 0 ? "true" : "false", host, port, via, (long long)(now_ms() - t0));
    if (fd < 0) wf(&w, ",\"error\":\"%s\"", to ? "timeout" : strerror(errno));
    else close(fd);
    put(&w, "}", 1);
    out = rb(&w);
done:
    free(t);
    return out;
}

/* ---- WebSocket client (RFC 6455, client frames masked) ---- */
static int ws_frame(Conn *c, int op, const uint8_t *p, size_t n) {
    W w = {0};
    uint8_t m[4];
    be(&w, 0x80 | op, 1);
    if (n < 126) be(&w, 0x80 | n, 1);
    else if (n < 65536) { be(&w, 0x80 | 126, 1); be(&w, n, 2); }
    else { be(&w, 0x80 | 127, 1); be(&w, n, 8); }
    getrandom(m, 4, 0);
    put(&w, m, 4);
    size_t o = w.n;
    put(&w, p, n);
    for (size_t i = 0; i < n; i++) w.p[o + i] ^= m[i & 3];
    pthread_mutex_lock(&c->wmu);
    int r = send_all(c->fd, w.p, w.n);
    pthread_mutex_unlock(&c->wmu);
    free(w.p);
    return r;
}
static void b64(char *out, const uint8_t *b, int n) {
    static const char *t = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (int i = 0; i < n; i += 3) {
        uint32_t v = b[i] << 16 | (i + 1 < n ? b[i + 1] << 8 : 0) | (i + 2 < n ? b[i + 2] : 0);
        for (int k = 0; k < 4; k++) *out++ = i + k - 1 < n ? t[v >> (18 - 6 * k) & 63] : '=';
    }
    *out = 0;
}

/* WsOpenInfo { id: ULong, route: String }: route "ygg" through the mesh host, else "direct" (no proxy here). */
RustBuffer uniffi_aster_ygg_fn_func_net_open(RustBuffer target_json, uint64_t budget_ms, St *st) {
    char *t = arg_str(target_json), host[256], sni[256], path[2048], kind[16], ident[8], via[256], key[32];
    int port = jnum(t, "port"), fd = -1, ygg;
    int64_t deadline = now_ms() + budget_ms;
    uint8_t nonce[16];
    W req = {0}, in = {0};
    RustBuffer out = {0};
    jstr(t, "host", host, sizeof host);
    jstr(t, "sni", sni, sizeof sni);
    jstr(t, "path", path, sizeof path);
    jstr(t, "kind", kind, sizeof kind);
    jstr(t, "ident", ident, sizeof ident);
    clean(host);
    clean(sni);
    clean(kind);
    if (!need_config(st)) goto done;
    if (!*host || port < 1 || port > 65535 || strpbrk(path, "\r\n ")) { fail(st, BAD_CONFIG, "bad target"); goto done; }
    pthread_mutex_lock(&mu);
    int busy = conn_count(WS) >= MAX_CONNS;
    pthread_mutex_unlock(&mu);
    if (busy) { fail(st, LIMIT, "too many streams"); goto done; }
    if ((ygg = route(st, kind, host, ident, via, sizeof via)) < 0 || (fd = dial_or_fail(st, via, port, budget_ms)) < 0) goto done;
    getrandom(nonce, 16, 0);
    b64(key, nonce, 16);
    wf(&req, "GET %s HTTP/1.1\r\nHost: %s:%d\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: %s\r\n"
             "Sec-WebSocket-Version: 13\r\n\r\n", *path ? path : "/", *sni ? sni : host, port, key);
    ssize_t n = send_all(fd, req.p, req.n) ? -1 : 1;
    char *end = NULL;
    put(&in, "", 0);
    while (n > 0 && !(end = strstr((char *)in.p, "\r\n\r\n"))) n = read_until(fd, &in, deadline);
    if (!end) { fail(st, n == -2 ? TIMEOUT : IO, "handshake: %s", n == -2 ? "timeout" : "connection closed"); goto done; }
    if (strncmp((char *)in.p, "HTTP/1.1 101", 12)) { fail(st, WS_HANDSHAKE, "%.*s", (int)strcspn((char *)in.p, "\r\n"), (char *)in.p); goto done; }
    Conn *c = conn_add(WS, fd);
    fd = -1;
    size_t used = end + 4 - (char *)in.p;
    put(&c->in, in.p + used, in.n - used);
    snprintf(c->kind, sizeof c->kind, "%s", *kind ? kind : "ws");
    snprintf(c->host, sizeof c->host, "%s", host);
    snprintf(c->sni, sizeof c->sni, "%s", sni);
    snprintf(c->via, sizeof c->via, "%s", via);
    c->port = port;
    W w = {0};
    be(&w, c->id, 8);
    wstr(&w, ygg ? "ygg" : "direct");
    out = rb(&w);
done:
    if (fd >= 0) close(fd);
    free(t);
    free(req.p);
    free(in.p);
    return out;
}

void uniffi_aster_ygg_fn_func_ws_send(uint64_t id, RustBuffer bytes, St *st) {
    size_t n;
    uint8_t *b = arg_bytes(bytes, &n);
    Conn *c = conn_get(id, WS);
    if (!c) fail(st, IO, "no such stream %llu", (unsigned long long)id);
    else if (c->closed || ws_frame(c, 2, b, n)) fail(st, IO, "stream closed");
    else c->sent += n;
    if (c) conn_put(c);
    free(b);
}

/* WsEvent kinds: 0 nothing within the timeout, 1 a message, 2 closed (code from the peer, 1006 when
 * the connection ended without a close frame). Pings are answered here. */
static RustBuffer ws_event(int kind, int code, const uint8_t *b, size_t n) {
    W w = {0};
    be(&w, kind, 1);
    be(&w, code, 2);
    wbytes(&w, b, n);
    return rb(&w);
}
RustBuffer uniffi_aster_ygg_fn_func_ws_recv(uint64_t id, uint64_t timeout_ms, St *st) {
    Conn *c = conn_get(id, WS);
    int64_t deadline = now_ms() + timeout_ms;
    RustBuffer out;
    if (!c) { fail(st, IO, "no such stream %llu", (unsigned long long)id); return (RustBuffer){0}; }
    for (;;) {
        W *in = &c->in;
        while (in->n >= 2) {
            uint8_t *b = in->p;
            uint64_t n = b[1] & 127, o = 2;
            if (n == 126) { if (in->n < 4) break; n = b[2] << 8 | b[3]; o = 4; }
            else if (n == 127) { if (in->n < 10) break; n = 0; for (int i = 0; i < 8; i++) n = n << 8 | b[2 + i]; o = 10; }
            uint8_t *mask = b + o;
            if (b[1] & 0x80) o += 4;
            if (in->n < o + n) break;
            if (b[1] & 0x80) for (uint64_t i = 0; i < n; i++) b[o + i] ^= mask[i & 3];
            int op = b[0] & 15, fin = b[0] >> 7, done = 0;
            uint8_t *p = b + o;
            if (op == 9) ws_frame(c, 10, p, n);
            else if (op == 8) {
                c->code = n >= 2 ? p[0] << 8 | p[1] : 1005;
                if (!c->closed) ws_frame(c, 8, p, n >= 2 ? 2 : 0);
                c->closed = 1;
                out = ws_event(2, c->code, p + (n >= 2 ? 2 : 0), n >= 2 ? n - 2 : 0);
                done = 1;
            } else if (op <= 2) {
                if (op) c->msg.n = 0;
                put(&c->msg, p, n);
                c->rcvd += n;
                if (fin) { out = ws_event(1, 0, c->msg.p, c->msg.n); c->msg.n = 0; done = 1; }
            }
            memmove(in->p, in->p + o + n, in->n - o - n);
            in->n -= o + n;
            if (done) goto end;
        }
        if (c->closed) { out = ws_event(2, c->code, NULL, 0); goto end; }
        ssize_t r = read_until(c->fd, in, deadline);
        if (r == -2) { out = ws_event(0, 0, NULL, 0); goto end; }
        if (r <= 0) { c->closed = 1; c->code = 1006; }
    }
end:
    conn_put(c);
    return out;
}

void uniffi_aster_ygg_fn_func_ws_close(uint64_t id, uint16_t code, St *st) {
    Conn *c = conn_get(id, WS);
    uint8_t b[2] = {code >> 8, code & 255};
    if (!c) { fail(st, IO, "no such stream %llu", (unsigned long long)id); return; }
    if (!c->closed) ws_frame(c, 8, b, 2);
    c->closed = 1;
    c->code = code;
    conn_drop(c);
    conn_put(c);
}
/* A stream's stat JSON, for ws_stat and mesh_stat. */
static RustBuffer conn_stat(uint64_t id, int kind, St *st) {
    Conn *c = conn_get(id, kind);
    if (!c) { fail(st, IO, "no such stream %llu", (unsigned long long)id); return (RustBuffer){0}; }
    RustBuffer r = stat_json(c);
    conn_put(c);
    return r;
}
RustBuffer uniffi_aster_ygg_fn_func_ws_stat(uint64_t id, St *st) { return conn_stat(id, WS, st); }

/* ---- mesh streams: plain TCP to ASTER_YGG_MESH_HOST at the given port ---- */
static uint64_t mesh_open(char *ipv6, uint16_t port, char *sni, uint64_t timeout_ms, St *st) {
    uint64_t id = 0;
    const char *via = env_or("ASTER_YGG_MESH_HOST", "127.0.0.1");
    int fd, on;
    pthread_mutex_lock(&mu);
    on = node.on;
    pthread_mutex_unlock(&mu);
    if (!is_ygg(ipv6)) fail(st, BAD_CONFIG, "not a mesh address: %s", ipv6);
    else if (!on) fail(st, NO_NODE, "node not running");
    else if (port && (fd = dial_or_fail(st, via, port, timeout_ms)) >= 0) {
        Conn *c = conn_add(MESH, fd);
        snprintf(c->kind, sizeof c->kind, "%s", sni ? "mesh-tls" : "mesh");
        snprintf(c->host, sizeof c->host, "%s", ipv6);
        snprintf(c->sni, sizeof c->sni, "%s", sni ? sni : "");
        snprintf(c->via, sizeof c->via, "%s", via);
        clean(c->sni);
        clean(c->via);
        c->port = port;
        id = c->id;
    } else if (!port) fail(st, BAD_CONFIG, "port 0");
    free(ipv6);
    free(sni);
    return id;
}
uint64_t uniffi_aster_ygg_fn_func_mesh_open(RustBuffer ipv6, uint16_t port, uint64_t timeout_ms, St *st) {
    return mesh_open(arg_str(ipv6), port, NULL, timeout_ms, st);
}
uint64_t uniffi_aster_ygg_fn_func_mesh_open_tls(RustBuffer ipv6, uint16_t port, RustBuffer sni, uint64_t timeout_ms, St *st) {
    return mesh_open(arg_str(ipv6), port, arg_str(sni), timeout_ms, st);
}
/* An empty result is the end of the stream; Timeout when nothing arrived in time. */
RustBuffer uniffi_aster_ygg_fn_func_mesh_read(uint64_t id, uint64_t max_bytes, uint64_t timeout_ms, St *st) {
    Conn *c = conn_get(id, MESH);
    RustBuffer out = {0};
    W in = {0};
    if (!c) { fail(st, IO, "no such stream %llu", (unsigned long long)id); return out; }
    if (!c->in.n) {
        ssize_t r = c->closed ? 0 : read_until(c->fd, &c->in, now_ms() + timeout_ms);
        if (r == -2) fail(st, TIMEOUT, "no data");
        else if (r < 0) fail(st, IO, "read: %s", strerror(errno));
        if (r <= 0) c->closed = r != -2;
    }
    if (!st->code) {
        size_t n = c->in.n < max_bytes ? c->in.n : max_bytes;
        put(&in, c->in.p, n);
        if (n) memmove(c->in.p, c->in.p + n, c->in.n - n);
        c->in.n -= n;
        c->rcvd += n;
        out = rb_bytes(in.p, n);
    }
    free(in.p);
    conn_put(c);
    return out;
}
uint64_t uniffi_aster_ygg_fn_func_mesh_write(uint64_t id, RustBuffer bytes, St *st) {
    size_t n;
    uint8_t *b = arg_bytes(bytes, &n);
    Conn *c = conn_get(id, MESH);
    if (!c) fail(st, IO, "no such stream %llu", (unsigned long long)id);
    else if (send_all(c->fd, b, n)) fail(st, IO, "write: %s", strerror(errno));
    else c->sent += n;
    if (c) conn_put(c);
    free(b);
    return st->code ? 0 : n;
}
void uniffi_aster_ygg_fn_func_mesh_close(uint64_t id, St *st) {
    Conn *c = conn_get(id, MESH);
    if (!c) { fail(st, IO, "no such stream %llu", (unsigned long long)id); return; }
    c->closed = 1;
    conn_drop(c);
    conn_put(c);
}
RustBuffer uniffi_aster_ygg_fn_func_mesh_stat(uint64_t id, St *st) { return conn_stat(id, MESH, st); }

/* ---- site visits: HTTP/1.1 to the ticket's entry (or ASTER_YGG_SITE_HOST/PORT), Host = the name host ---- */
/* The entry of a ticket as host and port, or an error word for SiteOpened.err. */
static const char *site_entry(const char *ticket, char *via, size_t vn, int *port) {
    char pin[512], host[256];
    const char *e = jfind(ticket, "entry");
    if (!e || *e != '{') return "ticket";
    jstr(e, "pin", pin, sizeof pin);
    if (!hostport(pin, host, sizeof host, port, 443)) return "ticket";
    if (is_ygg(host)) {
        pthread_mutex_lock(&mu);
        int on = eph.on;
        pthread_mutex_unlock(&mu);
        if (!on) return "engine";
        snprintf(host, sizeof host, "%s", env_or("ASTER_YGG_MESH_HOST", "127.0.0.1"));
    }
    snprintf(via, vn, "%s", env_or("ASTER_YGG_SITE_HOST", host));
    if (getenv("ASTER_YGG_SITE_PORT")) *port = atoi(getenv("ASTER_YGG_SITE_PORT"));
    return NULL;
}
static void free_site_args(RustBuffer host, RustBuffer pin, RustBuffer avoid, RustBuffer mode) {
    free(host.data);
    free(pin.data);
    free(avoid.data);
    free(mode.data);
}
void uniffi_aster_ygg_fn_func_site_prepare(RustBuffer ticket_json, RustBuffer host, RustBuffer pin, RustBuffer avoid,
                                           RustBuffer mode, St *st) {
    (void)st;
    free(ticket_json.data);
    free_site_args(host, pin, avoid, mode);
}
/* SiteOpened { id, host, err }: the entry must accept a connection within the budget. */
RustBuffer uniffi_aster_ygg_fn_func_site_open(RustBuffer ticket_json, RustBuffer host, RustBuffer pin, RustBuffer avoid,
                                              RustBuffer mode, uint64_t budget_ms, St *st) {
    (void)st;
    char *t = arg_str(ticket_json), *name = arg_str(host), via[256];
    int port, to, fd = -1;
    uint64_t id = 0;
    const char *err = site_entry(t, via, sizeof via, &port);
    if (!err && (fd = dial(via, port, budget_ms, &to)) < 0) err = "offline";
    if (!err) {
        Conn *c = conn_add(SITE, -1);
        snprintf(c->name, sizeof c->name, "%s", name);
        snprintf(c->via, sizeof c->via, "%s", via);
        c->port = port;
        id = c->id;
    }
    if (fd >= 0) close(fd);
    W w = {0};
    be(&w, id, 8);
    wstr(&w, err ? "" : name);
    wstr(&w, err ? err : "");
    free(t);
    free(name);
    free_site_args((RustBuffer){0}, pin, avoid, mode);
    return rb(&w);
}
/* SiteResponse { status, reason, mime, charset?, headers, body, err } */
RustBuffer uniffi_aster_ygg_fn_func_site_fetch(uint64_t id, RustBuffer method, RustBuffer target, RustBuffer headers,
                                               RustBuffer body, int8_t nav, uint64_t budget_ms, St *st) {
    (void)st; (void)nav;
    char *m = arg_str(method), *tg = arg_str(target), via[256];
    const char *err = NULL;
    R hr = {headers.data, headers.len, 0}, br = {body.data, body.len, 0};
    W req = {0}, raw = {0}, w = {0};
    Resp r = {0};
    size_t body_n = 0;
    char *b = br.n && rd_be(&br, 1) ? rd_bytes(&br, &body_n) : NULL;
    Conn *c = conn_get(id, SITE);
    if (!c) err = "closed";
    else if (strcmp(m, "GET") && strcmp(m, "HEAD") && !b) err = "method";
    else if (*tg != '/' || strpbrk(tg, " \r\n")) err = "target";
    if (!err) {
        snprintf(via, sizeof via, "%s", c->via);
        wf(&req, "%s %s HTTP/1.1\r\nHost: %s\r\n", m, tg, c->name);
        for (uint64_t i = 0, n = rd_be(&hr, 4); i < n; i++) {
            char *k = rd_bytes(&hr, NULL), *v = rd_bytes(&hr, NULL);
            if (!strpbrk(k, "\r\n:") && !strpbrk(v, "\r\n")) wf(&req, "%s: %s\r\n", k, v);
            free(k);
            free(v);
        }
        if (b) wf(&req, "Content-Length: %zu\r\n", body_n);
        wf(&req, "Connection: close\r\n\r\n");
        if (b) put(&req, b, body_n);
        if ((err = http(via, c->port, &req, budget_ms, &raw, &r))) {}
        else if (r.status / 100 == 3) err = "redirect";
    }
    be(&w, err ? 0 : r.status, 2);
    wstr(&w, err ? "" : r.reason);
    wstr(&w, err ? "" : r.mime);
    be(&w, !err && *r.charset, 1);
    if (!err && *r.charset) wstr(&w, r.charset);
    W hs = {0};
    int nh = 0;
    for (char *l = err ? NULL : r.head; l && *l; l = strstr(l + 2, "\r\n")) {
        char line[4096], *colon;
        snprintf(line, sizeof line, "%.*s", (int)strcspn(l + 2, "\r"), l + 2);
        if (!(colon = strchr(line, ':')) || !strncasecmp(line, "transfer-encoding:", 18) || !strncasecmp(line, "connection:", 11)) continue;
        *colon = 0;
        wstr(&hs, line);
        wstr(&hs, colon + 1 + strspn(colon + 1, " \t"));
        nh++;
    }
    be(&w, nh, 4);
    put(&w, hs.p, hs.n);
    wbytes(&w, err ? NULL : r.body, err ? 0 : (strcmp(m, "HEAD") ? r.body_n : 0));
    wstr(&w, err ? err : "");
    if (c) conn_put(c);
    free(m);
    free(tg);
    free(b);
    free(headers.data);
    free(body.data);
    free(req.p);
    free(raw.p);
    free(hs.p);
    return rb(&w);
}
void uniffi_aster_ygg_fn_func_site_close(uint64_t id, St *st) {
    (void)st;
    Conn *c = conn_get(id, SITE);
    if (c) { conn_drop(c); conn_put(c); }
}
void uniffi_aster_ygg_fn_func_site_close_all(St *st) {
    (void)st;
    for (;;) {
        pthread_mutex_lock(&mu);
        Conn *c = conns;
        while (c && c->type != SITE) c = c->next;
        if (c) c->refs++;
        pthread_mutex_unlock(&mu);
        if (!c) break;
        conn_drop(c);
        conn_put(c);
    }
}
uint32_t uniffi_aster_ygg_fn_func_site_live(St *st) {
    (void)st;
    pthread_mutex_lock(&mu);
    uint32_t n = conn_count(SITE);
    pthread_mutex_unlock(&mu);
    return n;
}
