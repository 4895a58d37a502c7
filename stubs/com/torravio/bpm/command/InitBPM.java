/*
 * Stand-in for the BPM engine's start command, which is not part of this project: it only logs that the
 * BPM context is started.
 */
package com.torravio.bpm.command;

import com.torravio.common.logger.TorravioLogger;

public class InitBPM {

    public InitBPM() {
        TorravioLogger.getLogger().warn("Contexto BPM iniciado");
    }
}
