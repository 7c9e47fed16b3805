/*
 * Helpers that build org.json objects and arrays and the code/message reply shape, parse and send
 * JSON through a Client, and run a block inside a transaction.
 */
package talnevo.Utils

import jakarta.persistence.EntityManager
import org.json.JSONArray
import org.json.JSONObject
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Message
import talnevo.kWebSocket.Message.Builder.buildTextMessage

fun json(init: JSONObject.() -> Unit) = JSONObject().apply(init)

fun jsonArray(init: JSONArray.() -> Unit) = JSONArray().apply(init)

/**
 * Builds the reply shape whose code the tests check, for example {"code":0,"message":...} after a
 * good login.
 */
fun json(code: Int, message: String) = json {
    put("code", code)
    put("message", message)
}

/**
 * Throws JSONException when the frame text is not a JSON object.
 */
fun jsonFromMessage(m: Message) = JSONObject(m.text)

fun sendJSON(c: Client, json: JSONObject) = c.send(buildTextMessage(json.toString()))

/**
 * Begins the transaction, runs the block on em and then commits; closing em is still the caller's
 * job.
 */
fun withTransaction(em: EntityManager, block: EntityManager.() -> Unit) {
    em.transaction.begin()
    em.block()
    em.transaction.commit()
}
