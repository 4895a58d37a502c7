/*
 * Runs FitServer on a free loopback port with an allow-list of IPs and exercises its exchange. The
 * client sends a Detail and gets OK, acknowledges with OK to receive the answer Detail, then
 * acknowledges again to get a final OK. The tests cover a missing acknowledgement at either step,
 * an IP not on the list, and client closure. They also check the in-process list and the counters
 * after setRunning(false). The SessionFactory is built once before any server starts.
 */
package com.torravio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torravio.common.conectivity.HbSession;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FitServerTest {

    private static final String LOCAL = InetAddress.getLoopbackAddress().getHostAddress();

    private FitServer server;
    private Socket client;
    private ObjectOutputStream out;
    private ObjectInputStream in;

    @BeforeClass
    public static void buildSessionFactory() {
        // Built once for the whole class, with no mapping resources.
        HbSession.build("target/no-lib", new String[0]);
    }

    @Before
    public void startServer() throws Exception {
        startServer(Collections.singletonList(LOCAL));
    }

    private void startServer(List<String> pValidIPs) throws Exception {
        int port;
        // Port 0 makes the operating system choose a free port, which is closed again before
        // FitServer binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new FitServer(port, 1, pValidIPs);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // client is null in tests that never connect.
        if (client != null) {
            client.close();
        }
        server.setRunning(false);
    }

    @Test
    public void roundTripAnswersAndCommits() throws Exception {
        sendRequest();
        // The request already appears as in process once the first OK has been received.
        assertEquals(1, server.getInprocessTransactions().size());
        acknowledge();
        Detail answer = (Detail) in.readObject();
        acknowledge();
        assertEquals("OK", in.readObject());
        assertEquals("M1", answer.getMessageId());
        assertEquals("0", answer.getResponse().getCode());
        // The counters are read right after stopping, so these checks rely on the stop having
        // completed the exchange: one processed transaction and none active.
        server.setRunning(false);
        assertTrue(server.getInprocessTransactions().isEmpty());
        assertEquals(1, server.getProcessTransactions());
        assertEquals(0, server.getActiveFitTransactions());
    }

    @Test
    public void refusesAnIpNotAllowed() throws Exception {
        // The server from the setup is replaced by one with an empty allow-list, so the loopback
        // client is refused.
        server.setRunning(false);
        startServer(Collections.emptyList());
        try (Socket refused = new Socket(LOCAL, server.getPort())) {
            // read() returns -1 because the server closes the connection without sending anything.
            assertEquals(-1, refused.getInputStream().read());
        }
        server.setRunning(false);
        assertEquals(0, server.getProcessTransactions());
    }

    @Test
    public void rollsBackWithoutFirstAcknowledgement() throws Exception {
        sendRequest();
        // With no first acknowledgement the server closes the connection. Afterwards the active
        // count is 0 and nothing is left in process.
        assertNoAnswer();
        server.setRunning(false);
        assertEquals(0, server.getActiveFitTransactions());
        assertTrue(server.getInprocessTransactions().isEmpty());
    }

    @Test
    public void reversesWhenTheAnswerIsNotAcknowledged() throws Exception {
        // Collects every Detail logged through the shared logger, so the test can see what was
        // processed.
        List<Detail> processed = new CopyOnWriteArrayList<>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent pEvent) {
                if (pEvent.getMessage() instanceof Detail) {
                    processed.add((Detail) pEvent.getMessage());
                }
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        TorravioLogger.getLogger().addAppender(appender);
        try {
            sendRequest();
            acknowledge();
            in.readObject();
            assertNoAnswer();
            server.setRunning(false);
        } finally {
            // Removed in finally, so later tests do not feed this appender.
            TorravioLogger.getLogger().removeAppender(appender);
        }
        // Two Details are logged: the original request, then a reversal. The reversal points back
        // to M1 and carries a new id with the WEB prefix.
        assertEquals(2, processed.size());
        Detail reversed = processed.get(1);
        assertEquals("1", reversed.getReverse());
        assertEquals("M1", reversed.getMessageIdReverse());
        assertNotEquals("M1", reversed.getMessageId());
        assertTrue(reversed.getMessageId().startsWith("WEB"));
        assertTrue(server.getInprocessTransactions().isEmpty());
    }

    @Test
    public void clientClosingAfterTheFirstOkLeavesNothingInProcess() throws Exception {
        sendRequest();
        client.close();
        server.setRunning(false);
        assertTrue(server.getInprocessTransactions().isEmpty());
    }

    @Test
    public void inProcessListStaysReadableWhileTransactionsRegister() {
        Detail first = new Detail();
        first.setMessageId("M1");
        Detail second = new Detail();
        second.setMessageId("M2");
        server.registerDetail(first);
        // An iterator taken before M2 is registered still returns M1, so registration does not
        // break an iteration already in progress.
        Iterator<Detail> page = server.getInprocessTransactions().iterator();
        server.registerDetail(second);
        assertSame(first, page.next());
    }

    private void sendRequest() throws Exception {
        Detail request = new Detail();
        request.setMessageId("M1");
        request.setChannel("WEB");
        request.setSubsystem("01");
        request.setTransaction("0001");
        request.setVersion("01");
        client = new Socket(LOCAL, server.getPort());
        // The output stream is created and flushed first, because the ObjectInputStream
        // constructor blocks until it reads the peer's stream header.
        out = new ObjectOutputStream(client.getOutputStream());
        out.writeObject(request);
        out.flush();
        in = new ObjectInputStream(client.getInputStream());
        assertEquals("OK", in.readObject());
    }

    private void acknowledge() throws Exception {
        out.writeObject("OK");
        out.flush();
    }

    private void assertNoAnswer() throws Exception {
        try {
            // readObject must end in EOF or a socket error because the server closed the
            // connection, and any object read instead fails the test.
            fail("Respuesta inesperada: " + in.readObject());
        } catch (EOFException | SocketException expected) {
            // el servidor cerro la conexion sin responder
        }
    }
}
