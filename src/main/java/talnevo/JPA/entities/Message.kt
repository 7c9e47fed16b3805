/*
 * JPA entity for one user's message in one room, stamped in epoch milliseconds when the object is
 * constructed.
 */
package talnevo.JPA.entities

import jakarta.persistence.*

@Entity
class Message(var content: String,
              @ManyToOne var room: Room,
              @ManyToOne var user: User) {

    @Id @GeneratedValue
    var id = 0

    var timestamp = System.currentTimeMillis()
}
