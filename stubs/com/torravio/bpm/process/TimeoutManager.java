/*
 * Stand-in for the BPM engine's timeouts runner, which is not part of this project: it does no BPM work and
 * only keeps running until setRunning(false).
 */
package com.torravio.bpm.process;

import com.torravio.common.Runner;
import com.torravio.common.logger.TorravioLogger;

public class TimeoutManager implements Runner {

    private volatile boolean running = true;

    @Override
    public void run() {
        Thread.currentThread().setName("TimeoutManager");
        while (running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
        TorravioLogger.getLogger().warn("TimeoutManager detenido");
    }

    @Override
    public void setRunning(boolean pRunning) {
        running = pRunning;
    }
}
