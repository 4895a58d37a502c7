/*
 * Keeps one Hibernate Session per thread. A caller stores it with setSession, then begins,
 * flushes, commits or rolls back its transaction, and finally calls closeSession.
 */
package com.torravio.common;

import org.hibernate.Session;

/**
 * Sesion de Hibernate del hilo actual y su transaccion.
 */
public final class Helper {

    private static final ThreadLocal<Session> SESSION = new ThreadLocal<>();

    private Helper() {
    }

    public static void setSession(Session pSession) {
        SESSION.set(pSession);
    }

    public static void beginTransaction() {
        // Requires setSession on this same thread beforehand, because the session is looked up per
        // thread.
        SESSION.get().beginTransaction();
    }

    public static void flushTransaction() {
        SESSION.get().flush();
    }

    public static void commitTransaction() {
        SESSION.get().getTransaction().commit();
    }

    public static void rollbackTransaction() {
        SESSION.get().getTransaction().rollback();
    }

    public static void closeSession() {
        Session session = SESSION.get();
        // The slot is cleared before close, so it is empty even if close throws.
        SESSION.remove();
        if (session != null) {
            session.close();
        }
    }
}
