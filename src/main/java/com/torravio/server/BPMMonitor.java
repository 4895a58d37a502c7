/*
 * Runs on its own thread and starts the BPM context by loading the class
 * `com.torravio.bpm.command.InitBPM` by name at runtime and instantiating it. If loading or
 * construction fails, it logs the error and marks itself not running.
 */
package com.torravio.server;

import com.torravio.common.Runner;
import com.torravio.common.logger.TorravioLogger;

import org.apache.log4j.Logger;

public class BPMMonitor implements Runner {

    public static final Logger LOGGER = TorravioLogger.getLogger();

    private boolean running = true;

    @Override
    public void run() {
        Thread.currentThread().setName("BPMMonitor");
        try {
            Class<?> initBPM = Class.forName("com.torravio.bpm.command.InitBPM");
            initBPM.newInstance();
        } catch (Exception e) {
            setRunning(false);
            LOGGER.error(e.getMessage(), e);
        }
    }
    
    @Override
    public void setRunning(boolean running){
        this.running = running;
    }
    
    public boolean isRunning(){
        return running;
    }
}
