/*
 * Holds the process-wide Hibernate SessionFactory. build must run first: it reads the default
 * configuration, every .jar in the given folder and the listed mapping resources. After that,
 * getInstance returns the holder and openSession hands out new sessions.
 */
package com.torravio.common.conectivity;

import java.io.File;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * SessionFactory de Hibernate, configurada con hibernate.cfg.xml y los mapeos de la aplicacion.
 */
public final class HbSession {

    private static HbSession instance;

    private final SessionFactory sessionFactory;

    private HbSession(SessionFactory pSessionFactory) {
        sessionFactory = pSessionFactory;
    }

    public static synchronized void build(String pLibFolder, String[] pMappings) {
        Configuration configuration = new Configuration().configure();
        // listFiles returns null for a missing or unreadable folder, and the check below then
        // skips jar loading, so only the mappings are added.
        File[] jars = new File(pLibFolder).listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                configuration.addJar(jar);
            }
        }
        for (String mapping : pMappings) {
            configuration.addResource(mapping);
        }
        instance = new HbSession(configuration.buildSessionFactory());
    }

    /**
     * Returns null until build has run.
     */
    public static synchronized HbSession getInstance() {
        return instance;
    }

    public Session openSession() {
        return sessionFactory.openSession();
    }
}
