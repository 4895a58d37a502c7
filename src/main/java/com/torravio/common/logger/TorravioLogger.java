package com.torravio.common.logger;

import org.apache.log4j.Logger;

/**
 * Logger comun de torravio, configurado en log4j.properties.
 */
public final class TorravioLogger {

    private static final Logger LOGGER = Logger.getLogger("com.torravio");

    private TorravioLogger() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
