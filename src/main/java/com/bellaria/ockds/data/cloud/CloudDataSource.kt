/*
 * Keeps an observable list of kitchen orders in step with a cloud service and exposes it, along
 * with connection state and display policy, as StateFlows. start runs bootstrap, which checks the
 * store, socket URL and license, then pulls store settings, a REST snapshot and finally opens a
 * WebSocket whose decoded events are upserted into the list. Snapshot, event and removal work is
 * launched on a single-threaded scope, so those steps run one at a time. Finished orders linger
 * for the policy's dismiss time through per-order jobs. Dropped sockets reconnect after a delta
 * snapshot with jittered exponential backoff, and stop tears everything down and clears the list.
 */
package com.bellaria.ockds.data.cloud

import android.util.Log
import com.bellaria.ockds.data.model.KdsPolicy
import com.bellaria.ockds.data.model.OcposColor
import com.bellaria.ockds.data.model.OcposOrder
import com.bellaria.ockds.data.model.OcposOrderStatus
import com.bellaria.ockds.data.model.statusWire
import com.bellaria.ockds.data.settings.CloudConnectionStore
import com.bellaria.ockds.data.settings.SettingsStore
import com.bellaria.ockds.license.KdsLicenseManager
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Cloud-backed order source for the KDS.
 *
 *   - [orders]: the orders the KDS columns render
 *   - Status changes drive [applyStatus] / upsert:
 *       * COMPLETED/PICKEDUP → kept for the policy's dismiss time, then removed
 *       * HOLDING/CANCELLED/PENDING → dropped immediately
 *
 * Cloud-specific behavior:
 *   - Pulls the store's KDS settings and an order snapshot before connecting;
 *     missing settings fields keep the current policy values.
 *   - Connects with `storeId=<activated store>` on the handshake URL.
 */
class CloudDataSource(
    private val license: KdsLicenseManager,
    private val settings: SettingsStore,
    private val connection: CloudConnectionStore,
) {
    /**
     * Only the first full snapshot filters by this list; later deltas and socket events go through
     * upsert instead, which keeps completed orders for their grace window.
     */
    companion object {
        // Statuses kept from the first snapshot.
        internal val OPEN_STATUSES = listOf(OcposOrderStatus.RECEIVED, OcposOrderStatus.PREPARING)
    }

    /// REST client; the base URL is the saved override, or the default one.
    val api = KdsCloudApi(
        licenseKeyProvider = { license.getSavedLicense()?.keyCode },
        deviceIdProvider = { settings.deviceId.value },
        baseUrlProvider = {
            val override = connection.prefs
                .getString("ocpos.aws.baseURL", null)
            if (override.isNullOrBlank()) "https://kds-cloud.example"
            else override
        },
    )

    // MARK: - State

    private val _orders = MutableStateFlow<List<OcposOrder>>(emptyList())
    /**
     * upsert puts new orders at the front, while replaced orders keep their position.
     */
    val orders: StateFlow<List<OcposOrder>> = _orders.asStateFlow()

    /**
     * Set true only in onOpen, and set false on close, failure or stop.
     */
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * Free-text status line that snapshot, status-post and order-failure messages also write to,
     * so it shows whichever happened last.
     */
    private val _connectionStatus = MutableStateFlow("Idle")
    val connectionStatus: StateFlow<String> = _connectionStatus.asStateFlow()

    /**
     * These defaults hold until pullStoreSettings returns values. dismissTime is in seconds, since
     * scheduleRemoval multiplies it by 1000 (30.0 → 30000 ms), and the thresholds step 5, 10, 15
     * minutes across four colors.
     */
    private val _policy = MutableStateFlow(
        KdsPolicy(
            dismissTime = 30.0,
            firstThresholdMinutes = 5,
            secondThresholdMinutes = 10,
            thirdThresholdMinutes = 15,
            firstColor = OcposColor(0.2, 0.7, 0.3),
            secondColor = OcposColor(0.95, 0.6, 0.0),
            thirdColor = OcposColor(0.95, 0.4, 0.0),
            fourthColor = OcposColor(0.85, 0.15, 0.15),
            scheduledPrepLeadMinutes = 0,
        )
    )
    val policy: StateFlow<KdsPolicy> = _policy.asStateFlow()

    // MARK: - Private state

    private var webSocket: WebSocket? = null
    /**
     * Gate read by bootstrap, connect, the keep-alive loop and the reconnect paths; stop clears it
     * so pending work ends without acting.
     */
    private var shouldRun = false
    /**
     * Null means the next snapshot is a full one; otherwise it holds the time of the last
     * successful pull, which is passed so only changes come back.
     */
    private var lastSince: Instant? = null

    /**
     * Pending grace-window removals keyed by order id, with at most one job per order because
     * scheduleRemoval skips ids already present.
     */
    private val removalJobs = mutableMapOf<String, Job>()

    private var reconnectJob: Job? = null
    private var keepAliveJob: Job? = null
    /**
     * Backoff exponent, incremented before each reconnect and reset to 0 once a socket opens.
     */
    private var retry = 0

    /**
     * OkHttp sends protocol-level pings every 270 s, and the listener separately sends an
     * app-level ping command at the same interval.
     */
    private val wsClient = OkHttpClient.Builder()
        .pingInterval(270, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * limitedParallelism(1) makes coroutines launched here run one at a time, so read-modify-write
     * updates of _orders and removalJobs inside them do not interleave; SupervisorJob keeps one
     * failing child from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    private val listener = CloudWebSocketListener()

    /**
     * Read fresh on every access, so a store change takes effect on the next pull or connect.
     */
    private val storeId: String get() = connection.storeId.value

    // MARK: - Lifecycle

    fun start() {
        // Set before launching so that bootstrap's first check passes.
        shouldRun = true
        scope.launch { bootstrap() }
    }

    /**
     * Re-pulls settings and orders without touching the socket. Once lastSince is set, this is a
     * delta pull applied through upsert.
     */
    fun refresh() {
        scope.launch {
            pullStoreSettings()
            pullSnapshot()
        }
    }

    /**
     * Each failed precondition sets a status message and returns without scheduling a retry, so
     * another start or bootstrap call is needed after the cause is fixed.
     */
    suspend fun bootstrap() {
        if (!shouldRun) return
        if (storeId.isEmpty()) {
            _connectionStatus.value = "No store assigned to this license"
            return
        }
        if (connection.websocketURL.value.isBlank()) {
            _connectionStatus.value = "WebSocket URL not set"
            return
        }
        if (license.getSavedLicense()?.keyCode == null) {
            _connectionStatus.value = "License not activated"
            return
        }
        // Settings first, then snapshot, then the live connection.
        pullStoreSettings()
        pullSnapshot()
        connect()
    }

    /**
     * shouldRun is cleared first so keep-alive, reconnect and socket callbacks stop. webSocket is
     * nulled before onClosed arrives, so that callback's identity check fails and no reconnect is
     * scheduled.
     */
    fun stop() {
        shouldRun = false
        keepAliveJob?.cancel(); keepAliveJob = null
        reconnectJob?.cancel(); reconnectJob = null
        webSocket?.close(1000, "stop"); webSocket = null
        _isConnected.value = false
        _connectionStatus.value = "Stopped"

        // The clear runs on the serial scope, after any event handling already launched there. The
        // next start pulls a whole snapshot again, since the list it would be a delta of is gone.
        scope.launch {
            lastSince = null
            _orders.value = emptyList()
            removalJobs.values.forEach { it.cancel() }
            removalJobs.clear()
        }
    }

    // MARK: - Private — settings

    private suspend fun pullStoreSettings() {
        // Without a store, the current policy is kept silently.
        if (storeId.isEmpty()) return
        val settings = try {
            api.fetchStoreKdsSettings()
        } catch (e: Throwable) {
            Log.w("CloudDataSource", "store settings pull failed: ${e.message}")
            return // keep current/default policy; non-fatal
        } ?: return

        // Missing fields keep the current policy values.
        val fallback = _policy.value
        // Example: a response carrying only dismissTime 45.0 yields a 45 s dismiss time, with
        // thresholds, colors and lead time unchanged.
        _policy.value = KdsPolicy(
            dismissTime = settings.dismissTime ?: fallback.dismissTime,
            firstThresholdMinutes = settings.firstThresholdMinutes ?: fallback.firstThresholdMinutes,
            secondThresholdMinutes = settings.secondThresholdMinutes ?: fallback.secondThresholdMinutes,
            thirdThresholdMinutes = settings.thirdThresholdMinutes ?: fallback.thirdThresholdMinutes,
            firstColor = settings.firstColor?.let { OcposColor(it.red, it.green, it.blue) } ?: fallback.firstColor,
            secondColor = settings.secondColor?.let { OcposColor(it.red, it.green, it.blue) } ?: fallback.secondColor,
            thirdColor = settings.thirdColor?.let { OcposColor(it.red, it.green, it.blue) } ?: fallback.thirdColor,
            fourthColor = settings.fourthColor?.let { OcposColor(it.red, it.green, it.blue) } ?: fallback.fourthColor,
            scheduledPrepLeadMinutes = settings.scheduledPrepLeadMinutes ?: fallback.scheduledPrepLeadMinutes,
        )
    }

    // MARK: - Private — snapshot (REST)

    private suspend fun pullSnapshot() {
        // Captured before the call because lastSince is overwritten after a successful pull.
        val isInitial = lastSince == null
        try {
            val r = api.fetchOrders(storeId, lastSince)

            if (isInitial) {
                // Full replacement: anything not RECEIVED or PREPARING, including completed
                // orders, is left out instead of being given a grace window.
                _orders.value = r.orders.map { it.toOcposOrder() }.filter { it.orderStatus in OPEN_STATUSES }
            } else {
                r.orders.forEach { upsert(it.toOcposOrder()) }
            }

            // The server's time is preferred, and device time is used only when it is absent. On
            // any exception this line is skipped, so lastSince stays put and the next pull repeats
            // the same window.
            lastSince = r.serverTime ?: Instant.now()
        } catch (e: Exception) {
            _connectionStatus.value = "Snapshot error: ${e.message}"
        }
    }

    // MARK: - Private — WebSocket

    private fun connect() {
        if (!shouldRun) return

        // A blank URL ends the attempt without a status change.
        val base = connection.websocketURL.value.takeIf { it.isNotBlank() } ?: return

        // storeId rides in the query string
        val separator = if ("?" in base) "&" else "?"
        // A base without a query gets "?storeId=", and one that already contains "?" gets
        // "&storeId=". The store id is appended exactly as stored.
        val url = base + separator + "storeId=" + storeId

        // Clears the handle to the reconnect job that may be the caller, so a later
        // scheduleReconnect does not cancel a finished job.
        reconnectJob = null

        val request = Request.Builder().url(url).apply {
            license.getSavedLicense()?.keyCode?.let { header("X-License-Key", it) }
            header("X-Device-Id", settings.deviceId.value)
            header("X-App-Version", "1.0.6")
        }.build()

        _connectionStatus.value = "Connecting…"

        // A bootstrap that a restart overtook may have connected already: its socket is let go.
        webSocket?.close(1000, "replaced")
        // One listener serves every socket, so its callbacks compare the socket they receive with
        // this field to ignore sockets that were replaced.
        webSocket = wsClient.newWebSocket(request, listener)
    }

    /**
     * `WebSocketListener` that routes OcposEvents → CloudDataSource and
     * keeps the connection alive with a periodic ping command.
     */
    private inner class CloudWebSocketListener : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // OkHttp calls back on its own thread, so the connected flags and the retry reset are
            // applied through the serial scope.
            scope.launch {
                _isConnected.value = true
                _connectionStatus.value = "Connected"
                retry = 0
            }
            keepAliveJob?.cancel()
            keepAliveJob = scope.launch {
                // The first ping waits a full interval. The loop ends when send returns false (no
                // socket, or one already closing) or when shouldRun turns false.
                delay(270_000L)
                while (shouldRun) {
                    if (this@CloudDataSource.webSocket?.send("""{"cmd":"ping"}""") != true) break
                    delay(270_000L)
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Undecodable frames are logged with their first 120 characters and dropped; decoded
            // events are routed on the serial scope.
            val event = OcposEventCodec.decode(text)
            if (event == null) Log.w("CloudDataSource", "Could not decode event: ${text.take(120)}")
            event?.let { scope.launch { routeEvent(it) } }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Binary frames are turned into text with the platform default charset and then take
            // the same path as text frames.
            val text = String(bytes.toByteArray())
            val event = OcposEventCodec.decode(text)
            if (event == null) Log.w("CloudDataSource", "Could not decode event: ${text.take(120)}")
            event?.let { scope.launch { routeEvent(it) } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering the peer's close with code 1000 completes the close handshake, after which
            // onClosed fires.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A socket that stop() let go (a restart may already have opened the next) schedules nothing.
            if (webSocket !== this@CloudDataSource.webSocket) return
            // Closed and failed sockets both end in scheduleReconnect while shouldRun holds.
            _isConnected.value = false
            keepAliveJob?.cancel()
            if (shouldRun) {
                _connectionStatus.value = "Disconnected"
                scheduleReconnect()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.e("CloudDataSource", "WS failed: ${t.message}")
            // The failure is logged before the identity check, so failures of replaced sockets
            // still appear in the log.
            if (webSocket !== this@CloudDataSource.webSocket) return
            _isConnected.value = false
            keepAliveJob?.cancel()
            if (shouldRun) {
                _connectionStatus.value = "Failed: ${t.message}"
                scheduleReconnect()
            }
        }
    }

    // MARK: - Event routing

    private fun routeEvent(event: OcposEvent) {
        // StoreInfo and Ping carry nothing for the list and are ignored.
        when (event) {
            is OcposEvent.StoreInfo -> Unit
            is OcposEvent.Orders -> event.data.forEach(::upsert)
            is OcposEvent.Order -> upsert(event.data)
            is OcposEvent.OrderFailed -> {
                // Only the first 8 characters of the order id are shown.
                _connectionStatus.value = "Order ${event.orderId.take(8)}…: ${event.reason}"
            }

            is OcposEvent.Ping -> Unit
        }
    }

    // MARK: - Order handling

    fun applyStatus(orderId: String, status: OcposOrderStatus) {
        // Applies a status to the local list only; sending it to the server is left to postStatus.
        // Dropped statuses filter the order out even when it is absent, which leaves the list
        // unchanged.
        if (status == OcposOrderStatus.HOLDING
            || status == OcposOrderStatus.CANCELLED
            || status == OcposOrderStatus.PENDING
        ) {
            cancelRemoval(orderId)
            _orders.value = _orders.value.filter { it.orderId != orderId }
            return
        }
        val current = _orders.value
        val idx = current.indexOfFirst { it.orderId == orderId }
        // For other statuses an unknown id is ignored, so no removal is scheduled for it.
        if (idx < 0) return
        _orders.value = current.toMutableList().also { it[idx] = it[idx].copy(orderStatus = status) }

        // Moving a completed order back to, for example, PREPARING cancels its pending removal.
        if (status == OcposOrderStatus.COMPLETED || status == OcposOrderStatus.PICKEDUP) {
            scheduleRemoval(orderId)
        } else {
            cancelRemoval(orderId)
        }
    }

    /** Posts the order's new status; a failure shows in the connection status. */
    suspend fun postStatus(order: OcposOrder, status: OcposOrderStatus) {
        try {
            // Only the server is told; the local list is not changed here.
            api.sendOrderStatus(order.orderId, statusWire(status))
        } catch (e: Exception) {
            _connectionStatus.value = "Status error: ${e.message}"
        }
    }

    /**
     * An unknown order id is a no-op. An unknown item id still replaces the order with an equal
     * copy, which leaves the list contents the same.
     */
    fun applyItemStatus(orderId: String, itemId: String, isDone: Boolean) {
        val current = _orders.value
        val idx = current.indexOfFirst { it.orderId == orderId }
        if (idx < 0) return
        val order = current[idx]
        // Only sections containing the item are rebuilt.
        val sections = order.items.map { section ->
            if (section.items.any { it.id == itemId }) {
                section.copy(items = section.items.map { item ->
                    if (item.id == itemId) item.copy(isCompleted = isDone) else item
                })
            } else {
                section
            }
        }
        _orders.value = current.toMutableList().also { it[idx] = order.copy(items = sections) }
    }

    /**
     * Shared by delta snapshots and socket events, so both follow the same rules for dropping,
     * showing and expiring orders.
     */
    private fun upsert(order: OcposOrder) {
        when {
            // Orders in these states are not shown on the monitor: remove at once.
            order.orderStatus == OcposOrderStatus.HOLDING
                || order.orderStatus == OcposOrderStatus.CANCELLED
                || order.orderStatus == OcposOrderStatus.PENDING
            -> {
                cancelRemoval(order.orderId)
                _orders.value = _orders.value.filter { it.orderId != order.orderId }
            }

            // Non-destructive: show the order as it changes state; completed
            // orders stay visible for a short grace window.
            else -> {
                var current = _orders.value.toMutableList()
                val idx = current.indexOfFirst { it.orderId == order.orderId }
                // Example: from [B, A], an update to A gives [B, A'], and a new order C gives [C,
                // B, A'].
                if (idx != -1) current[idx] = order else current = (listOf(order) + current).toMutableList()
                _orders.value = current

                when (order.orderStatus) {
                    // Completed — schedule grace-window removal.
                    OcposOrderStatus.COMPLETED,
                    OcposOrderStatus.PICKEDUP,
                    -> scheduleRemoval(order.orderId)

                    // Any other state (RECEIVED, PREPARING, etc.) — show as-is.
                    else -> cancelRemoval(order.orderId)
                }
            }
        }
    }

    // MARK: - Removal scheduling

    private fun scheduleRemoval(orderId: String) {
        // The existing timer is kept, so COMPLETED followed by PICKEDUP does not extend the
        // window.
        if (removalJobs.containsKey(orderId)) return
        // dismissTime is read when the removal is scheduled, so later policy changes do not affect
        // pending removals.
        val dismissMillis = (_policy.value.dismissTime * 1000).toLong()
        removalJobs[orderId] = scope.launch {
            delay(dismissMillis)
            // If the job is cancelled during the delay, neither the removal nor the map cleanup
            // runs; cancelRemoval has already dropped the entry in that case.
            _orders.value = _orders.value.filter { it.orderId != orderId }
            removalJobs.remove(orderId)
        }
    }

    private fun cancelRemoval(orderId: String) {
        // remove returns null for ids without a job, which makes this a no-op.
        removalJobs.remove(orderId)?.cancel()
    }

    // MARK: - Exponential backoff

    private fun scheduleReconnect() {
        // Keep-alive stops even when shouldRun is false, so no ping loop outlives a dropped
        // socket.
        keepAliveJob?.cancel(); keepAliveJob = null
        if (!shouldRun) return
        reconnectJob?.cancel()
        // The first retry gives 2^1 = 2 s times 0.5–1.5, which is 1000–3000 ms. From the fifth
        // retry onward, 2^5 = 32 is capped at 30, giving 15000–45000 ms.
        val delayMs = (min(2.0.pow(++retry), 30.0) * Random.nextDouble(0.5, 1.5) * 1000).toLong()
        reconnectJob = scope.launch {
            delay(delayMs)
            if (!shouldRun) return@launch
            // A delta pull runs before reconnecting to pick up changes missed while the socket was
            // down. A snapshot failure only sets the status, and connect still runs.
            pullSnapshot()
            connect()
        }
    }
}
