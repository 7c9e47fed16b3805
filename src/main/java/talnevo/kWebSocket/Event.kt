/*
 * Pairs a client with the frame it sent or, on close, with the close reason.
 */
package talnevo.kWebSocket

class Event(val client: Client, val message: Message)
