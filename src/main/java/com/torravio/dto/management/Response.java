/*
 * Immutable result of a transaction. The code is "0" on success, or the exception's simple class
 * name when the Response is built from an error.
 */
package com.torravio.dto.management;

import java.io.Serializable;

/**
 * Respuesta de una transaccion: codigo, mensaje y, si hubo error, su traza.
 */
public class Response implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;
    private final String stackTrace;

    public Response(String pCode, String pMessage, String pStackTrace) {
        code = pCode;
        message = pMessage;
        stackTrace = pStackTrace;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    @Override
    public String toString() {
        // Leaves out the stack trace, so code 0 with message Done prints "0 Done".
        return code + " " + message;
    }
}
