package com.torravio.common.exception;

/**
 * Error de negocio tras el cual la transaccion se confirma igual y el error se responde al cliente.
 */
public class TorravioCommitableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TorravioCommitableException(String pMessage) {
        super(pMessage);
    }
}
