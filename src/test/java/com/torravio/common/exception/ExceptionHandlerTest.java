/*
 * Checks that manage maps an exception to a Response. The code must be the simple class name, the
 * message must be unchanged, and the trace must include this test's frame, where the exception was
 * created.
 */
package com.torravio.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torravio.dto.management.Response;

import org.junit.Test;

public class ExceptionHandlerTest {

    @Test
    public void manageReportsCodeMessageAndStackTrace() {
        Response response = new ExceptionHandler(new TorravioCommitableException("Saldo insuficiente"), "es").manage();
        assertEquals("TorravioCommitableException", response.getCode());
        assertEquals("Saldo insuficiente", response.getMessage());
        assertTrue(response.getStackTrace().contains("at " + getClass().getName()));
    }
}
