/*
 * JPA entity for a room in one channel, with an integer type, a set of connected users and a list
 * of messages.
 */
package talnevo.JPA.entities

import jakarta.persistence.*

@Entity
class Room(@ManyToOne var channel: Channel, var type: Int) {

    @Id @GeneratedValue
    var id = 0

    @ManyToMany
    var connectedusers = mutableSetOf<User>()

    @OneToMany(mappedBy = "room")
    var messages = mutableListOf<Message>()
}
