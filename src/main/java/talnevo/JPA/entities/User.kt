/*
 * JPA entity for a user with a username and a login token, stored in the table named users.
 */
package talnevo.JPA.entities

import jakarta.persistence.*

@Entity
@Table(name = "users")
class User(var username: String, var token: String) {

    @Id @GeneratedValue
    var id = 0

    @ManyToMany
    var channels = mutableSetOf<Channel>()

    // This is the inverse side of Room.connectedusers, so JPA stores membership only from changes
    // made on the room's set.
    @ManyToMany(mappedBy = "connectedusers")
    var room = mutableSetOf<Room>()

    @OneToMany(mappedBy = "user")
    var messages = mutableListOf<Message>()
}
