/*
 * Starts the WebSocket server with one ChannelListener for each channel in the database; channels
 * are read only once, at startup.
 */
package talnevo

import talnevo.JPA.entities.Channel
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener
import talnevo.kWebSocket.Server

fun main(args: Array<String>) {
    // The first argument is the port, and 8080 is used when there is none; a non-numeric argument
    // makes toInt throw NumberFormatException.
    val port = args.firstOrNull()?.toInt() ?: 8080
    val channels = EntityManagerFactory.create()
            .createQuery("SELECT c FROM Channel c", Channel::class.java).resultList

    Server(port, channels.map { ChannelListener(it) }) {
        println("Listening on ws://localhost:$port/channel/ID for ${channels.size} channel(s)")
    }.start()
}
