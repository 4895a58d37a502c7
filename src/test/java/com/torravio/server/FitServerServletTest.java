/*
 * Drives the servlet with mocked requests and captures the HTML it writes, while connecting to the
 * configured port over loopback to see whether the socket is listening. One test toggles the
 * socket through the estado parameter on POST. The other keeps a client mid-exchange, so the page
 * lists its request, and checks that HTML in user values is escaped. The port is read only after
 * init.
 */
package com.torravio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.torravio.dto.management.Detail;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class FitServerServletTest {

    private final FitServerServlet servlet = new FitServerServlet();

    @Test
    public void pageButtonStopsAndStartsTheSocket() throws Exception {
        servlet.init(mock(ServletConfig.class, RETURNS_DEEP_STUBS));
        int port = FitServerParam.getConfig().getInt("fitserver.port");

        String page = page(false, null);
        assertTrue(page.contains("<td align='center'>" + port + "</td>"));
        for (String ip : FitServerParam.getInstance().getList("fitserver.valid")) {
            assertTrue(page.contains(ip + ","));
        }
        // Right after init the socket is listening, and the button offers Detener.
        assertTrue(page.contains("value='Detener'") && accepts(port));

        // POST with estado 1 or with no estado stops the socket and the button turns to Iniciar,
        // while estado 0 starts it again.
        assertTrue(page(true, "1").contains("value='Iniciar'") && stopsAccepting(port));
        assertTrue(page(true, null).contains("value='Iniciar'") && stopsAccepting(port));
        assertTrue(page(true, "0").contains("value='Detener'") && accepts(port));

        servlet.destroy();
        assertTrue(stopsAccepting(port));
    }

    @Test
    public void pageEscapesTheClientsValues() throws Exception {
        servlet.init(mock(ServletConfig.class, RETURNS_DEEP_STUBS));
        int port = FitServerParam.getConfig().getInt("fitserver.port");
        Detail request = new Detail();
        request.setMessageId("M1");
        request.setUser("<b>usuario</b>");
        // The server answers the Detail with OK and then waits, so the request is still pending
        // when the page is fetched.
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
            ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
            out.writeObject(request);
            out.flush();
            ObjectInputStream in = new ObjectInputStream(client.getInputStream());
            assertEquals("OK", in.readObject());
            String page = page(false, null);
            assertTrue(page.contains("&lt;b&gt;usuario&lt;/b&gt;") && !page.contains("<b>usuario"));
            // The first acknowledgement makes the server send its answer, which is read and
            // discarded here. The second acknowledgement gets the final OK.
            out.writeObject("OK");
            out.flush();
            in.readObject();
            out.writeObject("OK");
            out.flush();
            assertEquals("OK", in.readObject());
        } finally {
            // Runs even when an assertion fails, so the socket is not left listening.
            servlet.destroy();
        }
        assertTrue(stopsAccepting(port));
    }

    /**
     * estado is the only stubbed parameter, so any other parameter comes back null from the mock.
     */
    private String page(boolean pPost, String pState) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter("estado")).thenReturn(pState);
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter page = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(page));
        if (pPost) {
            servlet.doPost(request, response);
        } else {
            servlet.doGet(request, response);
        }
        return page.toString();
    }

    /**
     * Only a refused connection counts as not listening, and any other I/O error propagates.
     */
    private static boolean accepts(int pPort) throws Exception {
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), pPort)) {
            return true;
        } catch (ConnectException e) {
            return false;
        }
    }

    // ServerSocket.close() lets the accept thread release the port a moment later
    private static boolean stopsAccepting(int pPort) throws Exception {
        // Polls up to 50 times at 20 ms intervals, about one second in all, before deciding.
        for (int i = 0; i < 50 && accepts(pPort); i++) {
            Thread.sleep(20);
        }
        return !accepts(pPort);
    }
}
