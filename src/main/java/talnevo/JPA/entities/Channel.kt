/*
 * JPA entity for a channel that owns its rooms through each room's channel field.
 */
package talnevo.JPA.entities

import jakarta.persistence.*

@Entity
class Channel {

    @Id @GeneratedValue
    var id = 0

    @OneToMany(mappedBy = "channel")
    var rooms = mutableListOf<Room>()
}
