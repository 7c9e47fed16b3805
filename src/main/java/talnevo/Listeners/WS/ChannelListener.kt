/*
 * Serves one channel over WebSocket: it accepts clients whose URL names the channel's id, treats
 * each as unauthenticated until a message brings a valid token, then handles room joins, new
 * messages and message edits by updating JPA entities and broadcasting a JSON snapshot built by
 * generateJSON. The client's data map carries state between calls: "isLogged" and "userId" are
 * written at login and read by later events and by the close handler, so a client must
 * authenticate before any other request succeeds. Each handler opens its own entity manager and
 * closes it on the paths it returns through.
 */
package talnevo.Listeners.WS

import org.json.JSONObject
import talnevo.Collections.RoomUpdate
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Service.AuthenticationService
import talnevo.Utils.json
import talnevo.Utils.jsonArray
import talnevo.Utils.jsonFromMessage
import talnevo.Utils.sendJSON
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildTextMessage

/**
 * idChan is copied from the channel at construction; every later lookup reloads the channel by
 * this id.
 */
class ChannelListener(chan: Channel) : Listener() {

    //region ATTRIBUTES
    val idChan = chan.id
    val notLoggedClients = mutableListOf<Client>()
    //endregion

    //region FILTER CLIENT
    override fun filter(c: Client): Boolean {
        // The digit group may be empty, so "/channel/" with no number yields "" and the conversion
        // below throws, giving false; a URL without "/channel/" gives null and false.
        val idText = Regex("/channel/([0-9]*)")
                .find(c.url, 0)?.groupValues?.get(1) ?: return false

        try {
            // A digit run beyond Int range also throws and is rejected; "/channel/42" is accepted
            // only when idChan is 42.
            val id = idText.toInt()
            return id == idChan
        } catch (e : Exception) {
            return false
        }
    }
    //endregion

    //region CONVERT ENTITIES TO JSON
    private fun generateJSON(addUser : List<User>,
                             removeUser : List<User>,
                             updateUser : List<User>,
                             room: RoomUpdate) : JSONObject {
        // Payload shape: "users" holds add, rem and upd arrays of {id, name}; "room" maps each
        // room id, as a string, to either a detail object or JSON null.
        return json {
            put("users", json {
                put("add", jsonArray {
                    addUser.forEach {
                        put(json {
                            put("id", it.id)
                            put("name", it.username)
                        })
                    }
                })
                put("rem", jsonArray {
                    removeUser.forEach {
                        put(json {
                            put("id", it.id)
                            put("name", it.username)
                        })
                    }
                })
                put("upd", jsonArray {
                    updateUser.forEach {
                        put(json {
                            put("id", it.id)
                            put("name", it.username)
                        })
                    }
                })
            })
            put("room", json {

                // A separate entity manager reads the channel, so the rooms and members reflect
                // what the callers have already committed.
                val em = EntityManagerFactory.create()
                val result = em.find(Channel::class.java, idChan)

                result.rooms.forEach rms@ {

                    // A room gets detail when it is the updated room, or, when rid is -1, when its
                    // type is 0; any other room maps to null. With rid 5 and rooms 5 and 6, the
                    // result is "5": {...}, "6": null; with rid -1, every type-0 room is detailed.
                    if (it.id != room.rid && (room.rid != -1 || it.type != 0)) {
                        put(it.id.toString(), JSONObject.NULL)
                        return@rms
                    }

                    put(it.id.toString(), json {

                        // Members are the ids of users currently linked to the room through
                        // connectedusers.
                        put("members", jsonArray {
                            it.connectedusers.forEach {
                                put(it.id)
                            }
                        })

                        // messages carried by the update, not the whole room history
                        put("messages", jsonArray {

                            // The same room.messages list is written under each detailed room.
                            room.messages.forEach {
                                put(json {
                                    put("mid", it.id)
                                    put("uid", it.user.id)
                                    put("rid", it.room.id)
                                    put("ts",  it.timestamp)
                                    put("content", it.content)
                                })
                            }
                        })
                    })
                }
                em.close()
            })
        }
    }
    //endregion

    //region PROCESS CONNECTED
    override fun processConnection(c: Client) {

        // processEvent treats false or a missing flag as not logged in.
        c.data["isLogged"] = false
        notLoggedClients.add(c)

    }
    //endregion

    //region PROCESS CLOSED
    override fun processClosed(e: Event) {
        val em = EntityManagerFactory.create()

        // Both sides of the user–room link are cleared for every room of this channel in one
        // transaction, so neither entity still references the other.
        val user = em.find(User::class.java, e.client.data["userId"] as Int)
        val chan = em.find(Channel::class.java, idChan)

        withTransaction(em) {
            chan.rooms.forEach {
                it.connectedusers.remove(user)
                user.room.remove(it)
                persist(it)
            }
            persist(user)
        }
        em.close()
        super.unbindClient(e.client)

        // rid -1 makes generateJSON detail every type-0 room, so remaining clients receive the
        // member lists after this user's removal.
        val json = generateJSON(emptyList(), emptyList(), emptyList(), RoomUpdate(-1))
        broadcast(buildTextMessage(json.toString()))
    }
    //endregion

    //region PROCESS MESSAGE
    override fun processEvent(e: Event) {

        //region INIT
        val json = jsonFromMessage(e.message)
        val em = EntityManagerFactory.create()
        //endregion

        if (e.client.data["isLogged"] == null || e.client.data["isLogged"] == false) {

            // check if token exist on json
            if (!json.has("token")) {
                // Reply codes: 0 success, 1 missing token, 2 unknown token, 3 not allowed, 4
                // unsupported request.
                sendJSON(e.client, json(1, "You must log in before using the service, login token not found"))
                em.close()
                return
            }

            val token = json.getString("token")
            // A null user means the token was not recognised.
            val user = AuthenticationService.checkToken(token)

            // check if token is valid
            if (user == null) {
                sendJSON(e.client, json(2, "Unknown token"))
                em.close()
                return
            }

            // check if user have the right to join this channel
            var allowed = false
            // Access requires that one of the user's channels has this listener's id.
            user.channels.forEach { if (it.id == idChan) allowed = true }

            if (!allowed) {
                // The refusal is sent only when the flag is explicitly false, as set on
                // connection; a client with no flag is refused silently.
                if (e.client.data["isLogged"] == false) {
                    sendJSON(e.client, json(3, "You are not allowed in this channel"))
                }
                em.close()
                return
            }

            // add client to listener
            super.bindClient(e.client)
            e.client.data["isLogged"] = true
            e.client.data["userId"] = user.id
            sendJSON(e.client, json(0, "Authentication success"))

        } else {

            // Branch order decides the request type: rid alone joins; rid, message and a null mid
            // creates; rid, message and a non-null mid edits. {"rid":3,"message":"hi"} without mid
            // matches none of these and gets code 4.
            when {

                /* TO JOIN A ROOM SPECIFY ONLY ID_ROOM */
                json.has("rid") && !json.has("message") -> {
                    val room = em.find(Room::class.java, json.getInt("rid"))
                    val user = em.find(User::class.java, e.client.data["userId"] as Int)

                    // A room from another channel is refused, so clients cannot reach rooms
                    // outside this listener.
                    if (room == null || room.channel.id != idChan) {
                        sendJSON(e.client, json(3, "You are not allowed in this room"))
                        em.close()
                        return
                    }

                    // Both sides of the relationship are updated before persisting so the stored
                    // link is consistent from either entity.
                    room.connectedusers.add(user)
                    user.room.add(room)

                    em.transaction.begin()
                    em.persist(user)
                    em.persist(room)
                    em.transaction.commit()

                    e.client.data["rid"] = json.getInt("rid")

                    // Only the joined room is detailed; the others in the broadcast are null.
                    val jsonOut = generateJSON(emptyList(), emptyList(), emptyList(), RoomUpdate(room.id))
                    broadcast(buildTextMessage(jsonOut.toString()))
                }

                /* TO SEND A MESSAGE SPECIFY ID_ROOM, MESSAGE AND A NULL MESSAGE_ID */
                json.has("rid") && json.has("message")
                        && json.has("mid") && json.isNull("mid") -> {
                    val user = em.find(User::class.java, e.client.data["userId"] as Int)
                    val room = em.find(Room::class.java, json.getInt("rid"))

                    if (room == null || room.channel.id != idChan) {
                        sendJSON(e.client, json(3, "You are not allowed in this room"))
                        em.close()
                        return
                    }

                    // The message is added to both the room's and the user's collections, and all
                    // three are persisted together.
                    val message = Message(
                            json.getString("message"),
                            room,
                            user)

                    room.messages.add(message)
                    user.messages.add(message)

                    withTransaction(em) {
                        persist(message)
                        persist(user)
                        persist(room)
                    }

                    // The update carries only the new message, so clients receive it rather than
                    // the room's history.
                    val rupd = RoomUpdate(room.id)
                    rupd.messages.add(message)

                    val jsonOut = generateJSON(emptyList(), emptyList(), emptyList(), rupd)
                    broadcast(buildTextMessage(jsonOut.toString()))
                }

                /* TO UPDATE A MESSAGE SPECIFY ONLY ID_ROOM AND MESSAGE AND MESSAGE_ID */
                json.has("rid") && json.has("message") && json.has("mid") -> {

                    val msg = em.find(Message::class.java, json.getInt("mid"))
                    val userId = e.client.data["userId"] as Int
                    val chan = em.find(Channel::class.java, idChan)

                    // An edit passes only if the message exists, belongs to this user, sits in the
                    // stated room, and that room is one of this channel's rooms.
                    if (msg == null
                            || msg.user.id != userId
                            || msg.room.id != json.getInt("rid")
                            || chan.rooms.none { it.id == msg.room.id }) {
                        sendJSON(e.client, json(3, "You are not allowed to edit this message"))
                        em.close()
                        return
                    }

                    // Only the content changes; author, room and timestamp stay as stored.
                    msg.content = json.getString("message")

                    withTransaction(em) {
                        persist(msg)
                    }

                    // The request's rid equals msg.room.id here, because the check above enforces
                    // it.
                    val rupd = RoomUpdate(json.getInt("rid"))
                    rupd.messages.add(msg)

                    val jsonOut = generateJSON(emptyList(), emptyList(), emptyList(), rupd)
                    broadcast(buildTextMessage(jsonOut.toString()))
                }

                else -> {
                    sendJSON(e.client, json(4, "Unsupported operation"))
                    em.close()
                    return
                }
            }

        }
        // The entity manager is closed on the paths that fall through without an early return.
        em.close()
    }
    //endregion

}
