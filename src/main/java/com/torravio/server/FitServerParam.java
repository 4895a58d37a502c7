/*
 * Loads fitserver.properties on the first getInstance call and shares it. getConfig exposes the
 * raw Configuration, and getList turns a multi-valued key into strings. getInstance must run
 * before getConfig or getList, because both read the static config that it fills.
 */
package com.torravio.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Parametros del socket de servicio FIT, leidos de fitserver.properties.
 */
public final class FitServerParam {

    private static FitServerParam instance;
    private static Configuration config;

    private FitServerParam() {
    }

    public static synchronized FitServerParam getInstance() throws IOException {
        if (instance == null) {
            try {
                config = new PropertiesConfiguration("fitserver.properties");
            } catch (ConfigurationException e) {
                // Callers only see IOException. Because instance stays null, the next call tries
                // loading again.
                throw new IOException(e);
            }
            instance = new FitServerParam();
        }
        return instance;
    }

    public static Configuration getConfig() {
        return config;
    }

    public List<String> getList(String pKey) {
        List<String> values = new ArrayList<>();
        for (Object value : config.getList(pKey)) {
            values.add(value.toString());
        }
        return values;
    }
}
