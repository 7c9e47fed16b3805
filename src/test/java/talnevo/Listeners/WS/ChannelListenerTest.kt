/*
 * Integration tests that run ChannelListener over real WebSockets. Before each test, an in-memory
 * H2 database is seeded with two channels, three rooms and three users. A Server with one listener
 * per channel is then started on a free port. Each test sends JSON requests through Ws clients and
 * checks the reply codes, the room updates broadcast to other clients and what was persisted.
 */
package talnevo.Listeners.WS

import jakarta.persistence.EntityManager
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Server
import talnevo.main
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

class ChannelListenerTest {

    //region FIXTURE
    val chan = Channel()
    val other = Channel()
    lateinit var r0: Room
    lateinit var r1: Room
    lateinit var r2: Room
    lateinit var a: User
    lateinit var b: User
    lateinit var server: Server

    @Before
    fun setUp() {
        // The factory reads system properties once, on its first create(), so this must be set
        // before that call; DB_CLOSE_DELAY=-1 keeps the in-memory database alive across managers
        // and across tests.
        System.setProperty("jakarta.persistence.jdbc.url", "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1")
        withTransaction(EntityManagerFactory.create()) {
            persist(chan)
            persist(other)
            // r0 (type 0) and r1 (type 1) belong to chan, while r2 belongs to other and serves as
            // the foreign room in the tests.
            r0 = Room(chan, 0).also { persist(it) }
            r1 = Room(chan, 1).also { persist(it) }
            r2 = Room(other, 0).also { persist(it) }
            // a and b are members of chan; c is a member of other only.
            a = user("a", chan)
            b = user("b", chan)
            user("c", other)
        }
        val started = CountDownLatch(1)
        // Port 0 lets the OS choose a free port, which Ws later reads back through server.port.
        server = Server(0, listOf(ChannelListener(chan), ChannelListener(other))) { started.countDown() }
        server.start()
        // Blocks until onStart fires, so no client connects before the port is bound.
        started.await(10, SECONDS)
    }

    @After
    fun tearDown() = server.stop()

    fun EntityManager.user(name: String, c: Channel) =
            User(name, "$name${chan.id}").also { it.channels.add(c); persist(it) }

    /**
     * The default path targets chan's listener, and connectBlocking in init means the constructor
     * returns only after the handshake ends.
     */
    inner class Ws(path: String = "/channel/${chan.id}", port: Int = server.port) :
            WebSocketClient(URI("ws://localhost:$port$path")) {
        /**
         * Server replies queue up here in order; next waits up to 10 seconds and throws
         * NullPointerException when nothing arrives.
         */
        val got = LinkedBlockingQueue<JSONObject>()
        override fun onOpen(h: ServerHandshake) {}
        override fun onMessage(m: String) { got.add(JSONObject(m)) }
        override fun onClose(code: Int, reason: String, remote: Boolean) {}
        override fun onError(ex: Exception) {}
        fun next(): JSONObject = got.poll(10, SECONDS)!!
        fun ask(s: String): JSONObject { send(s); return next() }
        fun code(s: String) = ask(s).getInt("code")
        init { connectBlocking() }
    }

    /**
     * Logs u in on a new socket to chan's path and asserts that the reply code is 0.
     */
    fun login(u: User) = Ws().also { assertEquals(0, it.code("""{"token":"${u.token}"}""")) }

    /**
     * With mid null, msg(r1, "hi") gives {"rid":<r1.id>,"message":"hi","mid":null}, which creates
     * a message; a number in mid edits that message instead.
     */
    fun msg(r: Room, text: String, mid: Int? = null) = """{"rid":${r.id},"message":"$text","mid":$mid}"""

    /**
     * Null when the update carries no entry for room r.
     */
    fun JSONObject.room(r: Room) = getJSONObject("room").optJSONObject("${r.id}")

    fun JSONObject.first(r: Room) = room(r).getJSONArray("messages").getJSONObject(0)
    //endregion

    @Test
    fun mainListensForEveryChannel() {
        // Binds port 0 and releases it to get a free port number for main's own server.
        val port = ServerSocket(0).use { it.localPort }
        main(arrayOf("$port"))
        var c = Ws(port = port)
        // main returns before its server is listening, so the connection is retried up to 50
        // times, 100 ms apart.
        for (i in 1..50) if (!c.isOpen) { Thread.sleep(100); c = Ws(port = port) }
        assertEquals(0, c.code("""{"token":"${a.token}"}"""))
    }

    @Test
    fun login() {
        val c = Ws()
        // Reply codes: 1 when the token is missing, 2 for an unknown token, 3 for a user of
        // another channel and 0 on success.
        assertEquals(1, c.code("{}"))
        assertEquals(2, c.code("""{"token":"nope"}"""))
        assertEquals(3, c.code("""{"token":"c${chan.id}"}"""))
        assertEquals(0, c.code("""{"token":"${a.token}"}"""))
    }

    @Test
    fun joinRoom() {
        val ca = login(a)
        val cb = login(b)
        // Joining r1 sends a room update to both clients in chan, listing only a as a member and
        // carrying no entry for r0.
        ca.send("""{"rid":${r1.id}}""")
        for (upd in listOf(ca.next(), cb.next())) {
            assertEquals("[${a.id}]", upd.room(r1).getJSONArray("members").toString())
            assertNull(upd.room(r0))
        }
        // r2 belongs to other, so chan's listener answers 3.
        assertEquals(3, ca.code("""{"rid":${r2.id}}"""))
    }

    @Test
    fun sendMessage() {
        val ca = login(a)
        val cb = login(b)
        // The sender's reply and b's broadcast carry the same message, with uid, rid, content, ts
        // and mid.
        val m = ca.ask(msg(r1, "hi")).first(r1)
        assertEquals(m.toString(), cb.next().first(r1).toString())
        assertEquals(listOf(a.id, r1.id, "hi"), listOf(m["uid"], m["rid"], m["content"]))
        assertTrue(m.getLong("ts") > 0)
        assertEquals("hi", EntityManagerFactory.create().find(Message::class.java, m.getInt("mid")).content)
        // Posting to the foreign room r2 answers 3.
        assertEquals(3, ca.code(msg(r2, "hi")))
    }

    @Test
    fun editOwnMessageOnly() {
        val ca = login(a)
        val cb = login(b)
        val mid = ca.ask(msg(r1, "hi")).first(r1).getInt("mid")
        // Drains b's broadcast of the new message so that its next read is the reply to b's own
        // request.
        cb.next()
        // Editing answers 3 for another user's message, for a room other than the message's room,
        // and for an unknown mid.
        assertEquals(3, cb.code(msg(r1, "not yours", mid)))
        assertEquals(3, ca.code(msg(r0, "wrong room", mid)))
        assertEquals(3, ca.code(msg(r1, "no such message", -1)))
        // A valid edit replies to a, broadcasts the new content to b and is stored in the
        // database.
        assertEquals("edited", ca.ask(msg(r1, "edited", mid)).first(r1)["content"])
        assertEquals("edited", cb.next().first(r1)["content"])
        assertEquals("edited", EntityManagerFactory.create().find(Message::class.java, mid).content)
    }

    @Test
    fun otherRequestsAnswer4() {
        val ca = login(a)
        assertEquals(4, ca.code("""{"foo":1}"""))
        // A message request without any mid key is treated as unrecognised and answers 4, unlike
        // one with "mid":null.
        assertEquals(4, ca.code("""{"rid":${r1.id},"message":"no mid"}"""))
    }

    @Test
    fun disconnectLeavesRooms() {
        val ca = login(a)
        val cb = login(b)
        ca.send("""{"rid":${r0.id}}""")
        ca.send("""{"rid":${r1.id}}""")
        // Drains the two join updates, so the next update cb reads is the one caused by a's close.
        cb.next()
        cb.next()
        ca.closeBlocking()
        val upd = cb.next()
        // After the close, the update lists r0 with no members and has no entry for r1.
        assertEquals("[]", upd.room(r0).getJSONArray("members").toString())
        assertNull(upd.room(r1))
        val em = EntityManagerFactory.create()
        // A new manager reads the committed state: neither room keeps a connected user.
        assertTrue(listOf(r0, r1).all { em.find(Room::class.java, it.id).connectedusers.isEmpty() })
    }

    @Test
    fun clientReachesOnlyItsChannel() {
        // x is on other's path, where a (a member of chan only) gets 3, both before and after a
        // logs in on chan.
        val x = Ws("/channel/${other.id}")
        assertEquals(3, x.code("""{"token":"${a.token}"}"""))
        login(a).ask("""{"rid":${r1.id}}""")
        assertEquals(3, x.code("""{"token":"${a.token}"}"""))
        // A non-numeric channel id: the token gets no reply within one second.
        val y = Ws("/channel/abc")
        y.send("""{"token":"${a.token}"}""")
        assertNull(y.got.poll(1, SECONDS))
    }
}
