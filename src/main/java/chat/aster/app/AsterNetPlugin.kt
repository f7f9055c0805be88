/*
 * Relays binary frames between the page and the native network library. send decodes one frame and
 * handle dispatches it: HELLO waits for engine init and restarts the session, request types answer
 * with a RESULT from a worker or the engine queue, OPEN registers a Stream whose blocking receive
 * loop runs on the io pool, and later stream frames act on that Stream. The streams map and the
 * current plugin live in the companion, so frames always go to the most recently loaded instance.
 * Each path calls done once its direct answers are out, and send resolves on the first call.
 */
package chat.aster.app

import android.content.Context
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import chat.aster.app.NetFrames as F
import uniffi.aster_ygg.netFetch
import uniffi.aster_ygg.netOpen
import uniffi.aster_ygg.netProbe
import uniffi.aster_ygg.netStatus
import uniffi.aster_ygg.nodeAddress
import uniffi.aster_ygg.wsClose
import uniffi.aster_ygg.wsRecv
import uniffi.aster_ygg.wsSend
import uniffi.aster_ygg.wsStat

/**
 * The page's network channel: frames of [NetFrames] in from the page (`send {b64}`), frames out as `frame {b64}`
 * events. HELLO starts a session (READY, POLICY); streams follow [NetFrames.StreamFsm]; requests get a RESULT.
 * `send` resolves once the frame's direct answers are out.
 */
@CapacitorPlugin(name = "AsterNet")
class AsterNetPlugin : Plugin() {
    override fun load() { current = this }

    override fun handleOnDestroy() {
        // Only the current instance tears down, so a stale instance destroyed after a newer load
        // leaves the newer session's streams alone.
        if (current === this) { current = null; active = false; closeAll() }
    }

    @PluginMethod
    fun send(call: PluginCall) {
        val raw = F.b64dec(call.getString("b64"))
        val f = F.parse(raw) ?: run {
            // A frame that fails to parse but whose header still reads gets an ERR on its sid
            // before the call is rejected.
            F.parseHeader(raw)?.let { emit(F.ERR, it.sid, F.errPayload(F.E_LIMIT, "frame too large")) }
            call.reject("bad_frame"); return
        }
        val once = AtomicBoolean(false)
        // done can fire twice for an OPEN (after OPENED and again in run's finally), so the flag
        // lets only the first one resolve the call.
        handle(context.applicationContext, f) { if (once.compareAndSet(false, true)) call.resolve() }
    }

    private fun handle(ctx: Context, f: F.Frame, done: () -> Unit) {
        when {
            // A successful HELLO ends every stream of the previous session without sending frames,
            // then sends READY and POLICY.
            f.t == F.HELLO -> NetEngine.ensureInit(ctx) { ok ->
                if (ok) { closeAll(); active = true; emit(F.READY, 0, F.readyPayload(caps(ctx))); emitPolicy() }
                else emit(F.ERR, 0, F.errPayload(F.E_NODE, "engine: ${NetEngine.configErr}"))
                done()
            }
            F.isRequestType(f.t) -> request(ctx, f, done)
            f.t == F.OPEN -> open(ctx, f, done)
            else -> {
                val s = streams[f.sid]
                when {
                    // The type is checked before the stream lookup, so a bad type on an unknown
                    // sid still gets an ERR.
                    f.t !in F.SEND..F.CREDIT -> emit(F.ERR, f.sid, F.errPayload(F.E_VALIDATE, "bad frame type"))
                    s == null -> {} // the stream already ended; late frames are dropped
                    f.t == F.SEND -> write(s, f.payload)
                    // A CREDIT payload under four bytes is ignored; otherwise the grant is added
                    // and pump sends whatever it now allows.
                    f.t == F.CREDIT -> if (f.payload.size >= 4) { synchronized(s) { s.credit += F.readU32le(f.payload) }; pump(s) }
                    else -> when (s.fsm.onClose(if (f.payload.size >= 2) F.readU16le(f.payload) else 1000)) {
                        F.CloseAction.CLOSE_NOW -> end(s, F.CLOSED, F.closedPayload(s.fsm.closeCode, ""))
                        else -> {} // CANCEL: the opener closes it once netOpen returns
                    }
                }
                done()
            }
        }
    }

    // ── streams ──────────────────────────────────────────────────────────────
    private fun open(ctx: Context, f: F.Frame, done: () -> Unit) {
        // refusal stays null when the stream was accepted; a Reject from parseOpen supplies its
        // message instead.
        val refusal = try {
            val req = F.parseOpen(f.payload, BuildConfig.ASTERNET_DIAG)
            F.policyRefusal(req, NetEngine.cfg.yggEnabled, NetEngine.cfg.yggOnly)
                ?: synchronized(streams) {
                    when {
                        streams.containsKey(f.sid) -> "open: stream id in use"
                        // Only streams whose fsm reports countsForLimit are counted toward
                        // MAX_STREAMS.
                        streams.values.count { it.fsm.countsForLimit } >= F.MAX_STREAMS -> "open: too many streams"
                        else -> { val s = Stream(f.sid, req); streams[f.sid] = s; io.execute { run(ctx, s, done) }; null }
                    }
                }
        } catch (e: F.Reject) { e.message ?: "open" }
        // done is called here only on refusal; an accepted stream calls it from run.
        if (refusal != null) { emit(F.ERR, f.sid, F.errPayload(F.E_VALIDATE, refusal)); done() }
    }

    private fun run(ctx: Context, s: Stream, done: () -> Unit) {
        try {
            // Plain ygg streams poll for the main node and eph ones wait on EphNode, both bounded
            // by NODE_WAIT_MS.
            if (s.req.kind == "ygg" && !nodeReady(ctx, s.req.eph)) { end(s, F.ERR, F.errPayload(F.E_NODE, "node not ready")); return }
            val info = netOpen(s.req.toJson(), F.OPEN_DEADLINE_MS.toULong())
            // Set before onOpened, so from here on an end from another thread also closes the
            // native socket.
            s.id = info.id
            synchronized(s.fsm) {
                if (!s.fsm.onOpened()) {
                    // Cancelled or ended while opening: the socket that came too late is closed as well.
                    end(s, F.CLOSED, F.closedPayload(s.fsm.closeCode, "")); runCatching { wsClose(info.id, s.fsm.closeCode.toUShort()) }; return
                }
                // OPENED carries the route text as UTF-8.
                emit(F.OPENED, s.sid, info.route.toByteArray(Charsets.UTF_8))
            }
            NetEngine.noteOpened()
            done()
            while (!s.fsm.isTerminal) {
                synchronized(s) {
                    // A page that grants no credit gets RECV_BUF_FULL_MS before the stream is dropped.
                    val until = System.currentTimeMillis() + F.RECV_BUF_FULL_MS
                    // The deadline is fixed once per pass, so a stalled pass waits at most
                    // RECV_BUF_FULL_MS in total across wakeups; pump and end wake it with
                    // notifyAll.
                    while (s.inbox.size >= F.RECV_BUF_FRAMES || s.inBytes >= F.RECV_BUF_BYTES) {
                        val left = until - System.currentTimeMillis()
                        if (s.fsm.isTerminal) return
                        if (left <= 0) { end(s, F.ERR, F.errPayload(F.E_LIMIT, "receive buffer full")); return }
                        (s as Object).wait(left)
                    }
                }
                val ev = wsRecv(info.id, 1000u)
                if (s.req.eph) EphNode.touch()
                // Event kinds other than 1 and 2 change nothing, and the loop goes round again,
                // rechecking isTerminal.
                when (ev.kind.toInt()) {
                    1 -> if (ev.bytes.size > F.MAX_FRAME) { end(s, F.ERR, F.errPayload(F.E_LIMIT, "message too large")); return }
                         else { synchronized(s) { s.inbox.addLast(ev.bytes); s.inBytes += ev.bytes.size }; pump(s) }
                    // Buffered messages that the credit allows go out before CLOSED, whose code
                    // and reason come from the event.
                    2 -> { pump(s); end(s, F.CLOSED, F.closedPayload(ev.code.toInt(), String(ev.bytes, Charsets.UTF_8))); return }
                }
            }
        } catch (t: Throwable) {
            // end acts only once, so a stream already ended elsewhere gets no second frame.
            end(s, F.ERR, F.errPayload(F.errClass(t), t.message ?: t.javaClass.simpleName))
        } finally { done() }
    }

    // MSG frames go out only against the page's credit; the rest waits in the inbox.
    private fun pump(s: Stream) = synchronized(s) {
        // Credit counts messages, not bytes: with credit 2 and three messages queued, two MSG
        // frames go out and one waits for the next CREDIT.
        while (s.credit > 0 && s.inbox.isNotEmpty() && !s.fsm.isTerminal) {
            val m = s.inbox.removeFirst(); s.inBytes -= m.size; s.credit--
            emit(F.MSG, s.sid, m)
        }
        (s as Object).notifyAll()
    }

    private fun write(s: Stream, payload: ByteArray) {
        // A send before OPEN fails the stream; a send after the stream ended is dropped silently.
        if (s.fsm.state != F.St.OPEN) { if (s.fsm.state == F.St.OPENING) end(s, F.ERR, F.errPayload(F.E_VALIDATE, "send before open")); return }
        // Room is reserved under the lock before submitting and given back in the writer's
        // finally; for example, with SEND_QUEUE_FRAMES sends already queued, the next SEND ends
        // the stream.
        val over = synchronized(s) {
            (s.queued + 1 > F.SEND_QUEUE_FRAMES || s.queuedBytes + payload.size > F.SEND_QUEUE_BYTES)
                .also { if (!it) { s.queued++; s.queuedBytes += payload.size } }
        }
        if (over) { end(s, F.ERR, F.errPayload(F.E_LIMIT, "send queue full")); return }
        // One writer thread per stream keeps the sends in the page's order.
        s.writer.execute {
            try { if (!s.fsm.isTerminal) wsSend(s.id!!, payload) }
            catch (t: Throwable) { end(s, F.ERR, F.errPayload(F.errClass(t), t.message ?: t.javaClass.simpleName)) }
            finally { synchronized(s) { s.queued--; s.queuedBytes -= payload.size } }
        }
    }

    // ── requests: reqId u32le ++ body in, RESULT out ────────────────────────
    private fun request(ctx: Context, f: F.Frame, done: () -> Unit) {
        // A malformed request body gets an ERR frame rather than a RESULT, since no reqId could be
        // read.
        val req = F.parseReq(f.payload) ?: run { emit(F.ERR, f.sid, F.errPayload(F.E_VALIDATE, "bad request")); done(); return }
        // Every request path ends through reply, which emits the RESULT and calls done.
        val reply = { ok: Boolean, b: ByteArray -> emit(F.RESULT, f.sid, F.resultPayload(req.reqId, ok, b)); done() }
        val fail = { code: String -> reply(false, F.resultErr(code)) }
        val body = req.body
        // Types from UPD_STATUS up go to AsterUpdater without engine init; it answers through
        // reply, and a refused submit answers busy.
        if (f.t >= F.UPD_STATUS) { if (!AsterUpdater.submit(ctx, f.t, body, reply)) fail("busy"); return }
        NetEngine.ensureInit(ctx) { ok ->
            if (!ok) { fail("engine"); return@ensureInit }
            val work = Runnable {
                try {
                    when (f.t) {
                        F.CONFIG_SECRET -> when {
                            body.size > F.MAX_SECRET -> fail("too long")
                            // With a VLESS proxy configured, the secret must be a UUID.
                            NetEngine.cfg.proxy?.type == NetConfigStore.T_VLESS && !NetConfigStore.isUuid(body) -> fail("bad uuid")
                            else -> { val p = NetEngine.applySecret(ctx, body); reply(true, publicJson(NetEngine.cfg, p)) }
                        }
                        F.GETCFG -> {
                            // GETCFG reads the stored config and whether a secret is stored, not
                            // the engine's live config.
                            val st = NetConfigStore.store(ctx)
                            val o = JSONObject(NetConfigStore.publicJson(st.loadConfig(), st.hasSecret()))
                            st.dnsMigrationNotice()?.let { o.put("notice", it) }
                            reply(true, o.toString().toByteArray())
                        }
                        F.SETCFG -> {
                            if (body.size > F.MAX_CFG_JSON) { fail("too long"); return@Runnable }
                            val prev = NetEngine.cfg
                            val set = NetConfigStore.parseSet(String(body, Charsets.UTF_8), prev)
                            // Strict mode with a new proxy runs only after the proxy answered, or on the page's say-so.
                            if (NetConfigStore.needsProbe(prev, set.cfg) && !set.confirmUnverified && !probeOk(set.cfg.proxy!!)) {
                                fail("unverified"); return@Runnable
                            }
                            val p = NetEngine.applyConfig(ctx, set.cfg)
                            val o = JSONObject(String(publicJson(set.cfg, p)))
                            // loosening is added only when the new config is judged looser than
                            // the previous one.
                            NetConfigStore.loosening(prev, set.cfg)?.let { o.put("loosening", it) }
                            reply(true, o.toString().toByteArray())
                            // The RESULT goes out before POLICY, so the page gets its answer first
                            // and then the new mode flags.
                            emitPolicy()
                        }
                        F.PROBE -> reply(true, netProbe(String(body, Charsets.UTF_8), F.OPEN_DEADLINE_MS.toULong()).toByteArray())
                        F.FETCH -> {
                            if (body.size > F.MAX_FETCH_URL) { fail("too long"); return@Runnable }
                            val b = netFetch(String(body, Charsets.UTF_8), F.OPEN_DEADLINE_MS.toULong())
                            // The fetched bytes must fit in one frame beside the request header
                            // and one more byte.
                            if (b.size > F.MAX_FRAME - F.REQ_HEADER - 1) fail("too large") else reply(true, b)
                        }
                        F.STATUS -> reply(true, netStatus().toByteArray())
                    }
                } catch (t: Throwable) { fail(t.message ?: t.javaClass.simpleName) }
            }
            // Config changes run in order with the engine's own work; the rest may block, so it runs aside.
            if (f.t == F.CONFIG_SECRET || f.t == F.SETCFG) NetEngine.run(work) else io.execute(work)
        }
    }

    /**
     * Whether a secret is set always comes from NetEngine, whichever config is passed.
     */
    private fun publicJson(c: NetConfigStore.Config, persisted: Boolean) =
        NetConfigStore.publicJson(c, NetEngine.secretSet, persisted).toByteArray()

    /**
     * Any failure, including a reply without ok, counts as not verified.
     */
    private fun probeOk(p: NetConfigStore.Proxy) = runCatching {
        JSONObject(netProbe(JSONObject().put("host", p.host).put("port", p.port).toString(), F.OPEN_DEADLINE_MS.toULong()))
            .optBoolean("ok")
    }.getOrDefault(false)

    /**
     * YGG and EPH are always advertised; DIAG only in diag builds, and UPD only when AsterUpdater
     * supports the device.
     */
    private fun caps(ctx: Context) = F.CAP_YGG or F.CAP_EPH or
        (if (BuildConfig.ASTERNET_DIAG) F.CAP_DIAG else 0) or (if (AsterUpdater.supported(ctx)) F.CAP_UPD else 0)

    private fun emitPolicy() {
        val c = NetEngine.cfg
        emit(F.POLICY, 0, F.policyPayload(c.modeCode, (if (c.proxy != null) F.PF_PROXY else 0) or (if (c.yggEnabled) F.PF_YGG else 0)))
    }

    /**
     * Shared by the page thread, the io reader and the writer; the mutable counters and the inbox
     * are guarded by the stream's own monitor, while id is volatile because it is written on the
     * io thread.
     */
    private class Stream(val sid: Long, val req: F.OpenRequest) {
        val fsm = F.StreamFsm()
        @Volatile var id: ULong? = null
        /**
         * The page starts with CREDIT_WINDOW messages of credit before it sends any CREDIT.
         */
        var credit = F.CREDIT_WINDOW.toLong()
        val inbox = ArrayDeque<ByteArray>()
        var inBytes = 0L
        var queued = 0
        var queuedBytes = 0L
        /**
         * end shuts this down, and sends still queued then skip wsSend because the fsm is
         * terminal.
         */
        val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "asternet-send").apply { isDaemon = true } }
    }

    companion object {
        /** True while a page holds the frame channel (after its HELLO). */
        @Volatile @JvmStatic var active = false

        @Volatile private var current: AsterNetPlugin? = null
        private val streams = ConcurrentHashMap<Long, Stream>()
        /**
         * A cached pool, since each stream reader blocks for the stream's whole life.
         */
        private val io = Executors.newCachedThreadPool { r -> Thread(r, "asternet-io").apply { isDaemon = true } }

        private fun emit(t: Int, sid: Long, payload: ByteArray) {
            // With no current plugin the frame is dropped.
            current?.run { notifyListeners("frame", JSObject().put("b64", F.b64enc(F.frame(t, sid, payload)))) }
        }

        /** Ends a stream once: its last frame (none when the page is gone), then the native socket. */
        private fun end(s: Stream, t: Int, payload: ByteArray?) {
            // terminate succeeds only once, which makes every later end a no-op.
            if (!s.fsm.terminate()) return
            // The two-argument remove leaves a newer stream registered under the same sid in
            // place.
            streams.remove(s.sid, s)
            if (payload != null) emit(t, s.sid, payload)
            s.writer.shutdown()
            // Wakes a reader stuck waiting for buffer room so it sees the terminal state.
            synchronized(s) { (s as Object).notifyAll() }
            // Only a stream whose netOpen returned has a native socket to close.
            s.id?.let { runCatching { wsClose(it, s.fsm.closeCode.toUShort()) } }
        }

        /**
         * No payload means no frames; this is used when the page is gone or a new session starts.
         */
        private fun closeAll() { for (s in streams.values) end(s, 0, null) }

        private fun nodeReady(ctx: Context, eph: Boolean): Boolean {
            if (eph) return EphNode.ensureReady(F.NODE_WAIT_MS)
            val until = System.currentTimeMillis() + F.NODE_WAIT_MS
            var warmed = false
            // nodeAddress failing means the node is not up; it is polled every 250 ms and warmed
            // once, until NODE_WAIT_MS passes.
            while (runCatching { nodeAddress() }.isFailure) {
                if (System.currentTimeMillis() > until) return false
                if (!warmed) { warmNode(ctx); warmed = true }
                Thread.sleep(250)
            }
            return true
        }

        /** Starts the main node without blocking; the start stops it again if policy has Ygg off. */
        @JvmStatic fun warmNode(ctx: Context) = YggNode.warmUp(ctx.applicationContext, policyGated = true)

        /** The main node went away: its streams end. */
        @JvmStatic fun onNodeStopped() {
            // Ephemeral streams use EphNode and are left running.
            for (s in streams.values) if (s.req.kind == "ygg" && !s.req.eph) end(s, F.ERR, F.errPayload(F.E_NODE, "node stopped"))
        }

        @JvmStatic fun ephStreams(): Int = streams.values.count { it.req.eph && it.fsm.countsForLimit }

        @JvmStatic fun statusText(): String =
            "streams=${streams.size} eph=${ephStreams()} configured=${NetEngine.configured} secret=${NetEngine.secretSet}\n" + netStatus()

        /** The native WebSocket of each open stream. */
        @JvmStatic fun nativeWsStage(): String =
            streams.values.joinToString("\n") { s -> "sid=${s.sid} ${s.req.kind} ${s.fsm.state} " + (s.id?.let { runCatching { wsStat(it) }.getOrElse { e -> "FAIL ${e.message}" } } ?: "-") }
                .ifEmpty { "no streams" }
    }

    // ── mail watch and notifications: the page's side of MailWatch and Notif, one method per call ──
    @PluginMethod
    fun mailWatchSet(call: PluginCall) {
        try {
            // A missing config object is sent as an empty JSON object, and any exception rejects
            // with bad_config.
            MailWatch.set(context, call.getObject("config")?.toString() ?: "{}", call.getBoolean("live", false)!!, call.getString("doc"))
            call.resolve()
        } catch (e: Exception) { call.reject(e.message ?: "bad_config", "bad_config") }
    }

    @PluginMethod
    fun mailWatchPageGone(call: PluginCall) { MailWatch.pageGone(context); call.resolve() }

    @PluginMethod
    fun mailWatchState(call: PluginCall) { call.resolve(JSObject().put("state", MailWatch.state)) }

    @PluginMethod
    fun mailWatchWipe(call: PluginCall) { MailWatch.wipe(); call.resolve() }

    @PluginMethod
    fun notifSchedule(call: PluginCall) {
        // delayMs defaults to 0 when absent.
        Notif.schedule(context, call.getString("title"), call.getString("body"), call.getInt("delayMs", 0)!!)
        call.resolve()
    }

    @PluginMethod
    fun notifScheduleWallet(call: PluginCall) {
        Notif.scheduleWallet(context, call.getString("title"), call.getString("body"), call.getInt("delayMs", 0)!!)
        call.resolve()
    }
}
