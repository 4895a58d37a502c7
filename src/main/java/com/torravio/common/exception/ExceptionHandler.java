package com.torravio.common.exception;

import com.torravio.dto.management.Response;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Convierte un error en la Response que se devuelve al cliente.
 */
public class ExceptionHandler {

    private final Throwable throwable;

    /**
     * @param pLanguage idioma del cliente; el mensaje es el de la excepcion, que no se traduce.
     */
    public ExceptionHandler(Throwable pThrowable, String pLanguage) {
        throwable = pThrowable;
    }

    public Response manage() {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        return new Response(throwable.getClass().getSimpleName(), throwable.getMessage(), stackTrace.toString());
    }
}
