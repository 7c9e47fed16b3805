/*
 * Base class for WebSocket listeners. The server calls filter to decide whether a client belongs
 * to this listener, and then routes connections and messages to it. Close events go only to
 * listeners that have the client in clients. Bound clients receive broadcasts.
 */
package talnevo.kWebSocket.Listeners

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Message

abstract class Listener {

    //region ATTRIBUTES
    val clients = mutableListOf<Client>()
    //endregion

    //region EVENTS
    abstract fun filter(c: Client): Boolean
    /**
     * processConnection and processEvent receive only clients that filter accepted; processClosed
     * receives only clients that are still bound.
     */
    abstract fun processConnection(c: Client)
    abstract fun processEvent(e: Event)
    abstract fun processClosed(e: Event)
    //endregion

    //region BOUND CLIENTS
    fun bindClient(c: Client) = clients.add(c)

    fun unbindClient(c: Client) = clients.remove(c)

    /**
     * Sends to every bound client; Client.send skips any client whose socket is no longer open.
     */
    fun broadcast(m: Message) = clients.forEach { it.send(m) }
    //endregion
}
