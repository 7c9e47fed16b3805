/*
 * Builds one JPA factory for the talnevo persistence unit on the first create() call. Every later
 * call returns a new EntityManager, which the caller must close.
 */
package talnevo.JPA.services

import jakarta.persistence.EntityManager
import jakarta.persistence.Persistence

object EntityManagerFactory {

    // system properties override persistence.xml, e.g. -Djakarta.persistence.jdbc.url=...
    private val factory by lazy { Persistence.createEntityManagerFactory("talnevo", System.getProperties()) }

    fun create(): EntityManager = factory.createEntityManager()
}
