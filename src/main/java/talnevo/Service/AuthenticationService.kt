/*
 * Finds the user that owns a login token and fetches that user's channels in the same query, so
 * they can still be read after the manager is closed.
 */
package talnevo.Service

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

object AuthenticationService {

    /**
     * Returns null when no user has the token; if the join returns several rows, firstOrNull keeps
     * the first one.
     */
    fun checkToken(token: String): User? = EntityManagerFactory.create().use {
        it.createQuery("SELECT u FROM User u LEFT JOIN FETCH u.channels WHERE u.token = :token", User::class.java)
                .setParameter("token", token)
                .resultList.firstOrNull()
    }
}
