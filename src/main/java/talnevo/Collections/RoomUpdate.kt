/*
 * Holds a room id together with a mutable list of that room's messages.
 */
package talnevo.Collections

import talnevo.JPA.entities.Message

class RoomUpdate(val rid: Int) {
    val messages = mutableListOf<Message>()
}
