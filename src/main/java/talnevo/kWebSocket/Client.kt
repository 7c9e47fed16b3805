package talnevo.kWebSocket

import org.java_websocket.WebSocket

class Client(private val socket: WebSocket, val url: String) {

    val data = mutableMapOf<String, Any?>()

    // a client closing at the same time is skipped: it is unbound once its own close is handled
    fun send(m: Message) {
        if (socket.isOpen) socket.send(m.text)
    }
}
