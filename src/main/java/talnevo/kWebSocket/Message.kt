/*
 * Wraps the text of a WebSocket frame; Builder creates a Message from a string.
 */
package talnevo.kWebSocket

class Message(val text: String) {

    object Builder {
        fun buildTextMessage(text: String) = Message(text)
    }
}
