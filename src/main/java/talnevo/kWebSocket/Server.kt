/*
 * Adapts Java-WebSocket callbacks to the Listener API. Each connection gets a Client that is
 * attached to its socket and carries the request path. Opens and messages go to every listener
 * whose filter accepts the client. Closes go to listeners that hold the client bound. All three
 * callbacks run under one lock, so listener state changes one event at a time.
 */
package talnevo.kWebSocket

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import talnevo.kWebSocket.Listeners.Listener
import java.net.InetSocketAddress

class Server(port: Int,
             private val listeners: List<Listener>,
             private val started: () -> Unit) : WebSocketServer(InetSocketAddress(port)) {

    // Java-WebSocket calls from several threads: the listeners get one event at a time
    private val lock = Any()

    init {
        // a restart binds the port at once, while the last run's connections still linger
        isReuseAddr = true
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = synchronized(lock) {
        // resourceDescriptor is the request path, such as /channel/5, which filter can match on.
        val c = Client(conn, handshake.resourceDescriptor)
        conn.setAttachment(c)
        listeners.filter { it.filter(c) }.forEach { it.processConnection(c) }
    }

    override fun onMessage(conn: WebSocket, message: String) = synchronized(lock) {
        // This is the same Client that onOpen attached, so data stored in it persists between
        // messages.
        val c = conn.getAttachment<Client>()
        listeners.filter { it.filter(c) }.forEach { it.processEvent(Event(c, Message(message))) }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) = synchronized(lock) {
        val c = conn.getAttachment<Client>()
        // Listeners are picked by binding rather than by filter, so only the listeners that bound
        // the client are told it left.
        listeners.filter { c in it.clients }.forEach { it.processClosed(Event(c, Message(reason))) }
    }

    /**
     * conn is null for errors that are not tied to a connection; errors are only printed.
     */
    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    /**
     * Runs once the port is bound; the tests wait on this before they connect.
     */
    override fun onStart() = started()
}
