package com.torravio.common;

/**
 * Proceso de fondo que se ejecuta en su propio hilo y se detiene con setRunning(false).
 */
public interface Runner extends Runnable {

    void setRunning(boolean pRunning);
}
