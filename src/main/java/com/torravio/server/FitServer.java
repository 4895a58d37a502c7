/*
 * Listens on a TCP port, admits only clients whose address text is in the allowed set, and hands
 * each admitted socket to a new FitTransaction thread. The transactions report back through
 * registerDetail and finishFitTransaction. Those methods and createFitTransaction update the
 * shared counters, timestamps and in-process map under this object's monitor. setRunning(false)
 * closes the listening socket, which ends the accept loop, then blocks until the active count
 * falls to zero. The getters feed the status page.
 */
package com.torravio.server;

import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class FitServer extends Thread {
    
    public static final Logger LOGGER = TorravioLogger.getLogger();

    /**
     * Formats the received and finished timestamps; every use is inside a synchronized instance
     * method.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    private final int port, timeout;
    private final ServerSocket server;
    private final Set<String> validIPs;
    private boolean running;

    /**
     * Keyed by message id; filled by registerDetail and emptied by finishFitTransaction.
     */
    private Map<String, Detail> inProcess = new HashMap<>();
    /**
     * Rises by one per started transaction and falls by one when it reports its end; finish()
     * waits for it to reach zero.
     */
    private int activeFitTransactions = 0;
    /**
     * Running total of accepted transactions; it is never decremented.
     */
    private long processTransactions = 0;
    private String lastReceivedTransaction = "";
    private String lastFinishTransaction = "";

    public FitServer() throws IOException {
        FitServerParam fsp = FitServerParam.getInstance();
        port = FitServerParam.getConfig().getInt("fitserver.port");
        timeout = FitServerParam.getConfig().getInt("fitserver.timeout");
        // Copied into a HashSet, so the check in run() is an exact string match on the client
        // address.
        validIPs = new HashSet<>(fsp.getList("fitserver.valid"));
        running = true;
        // Binding happens here, so a port that is already in use fails the constructor with
        // IOException before any thread starts.
        server = new ServerSocket(port);
        LOGGER.debug("Socket de Servicio FIT Levantado");
    }

    public FitServer(int pPort, int pTimeout, List<String> pValidIPs) throws IOException {
        port = pPort;
        timeout = pTimeout;
        // A null list leaves the set empty, so every incoming connection is closed.
        validIPs = new HashSet<>();
        if (pValidIPs != null) {
            validIPs.addAll(pValidIPs);
        }
        running = true;
        server = new ServerSocket(port);
        LOGGER.debug("Socket de Servicio FIT Levantado");

    }

    public boolean isRunning() {
        return running;
    }

    public int getPort() {
        return port;
    }

    public Set<String> getValidIPs() {
        return Collections.unmodifiableSet(validIPs);
    }

    public int getActiveFitTransactions() {
        return activeFitTransactions;
    }

    /**
     * Copied under the lock so the caller can iterate while transactions register or finish.
     */
    public synchronized Collection<Detail> getInprocessTransactions() {
        return new ArrayList<>(inProcess.values());
    }

    public long getProcessTransactions() {
        return processTransactions;
    }

    public String getLastFinishTransaction() {
        return lastFinishTransaction;
    }

    public String getLastReceivedTransaction() {
        return lastReceivedTransaction;
    }

    @Override
    public void run() {
        try {
            while (running) {
                // Blocks until a client connects. When setRunning closes the server socket, this
                // throws SocketException, the outer catch logs it, and the thread ends.
                Socket client = server.accept();
                InetAddress ip = client.getInetAddress();

                if (validIPs.contains(ip.getHostAddress())) {
                    LOGGER.debug("Conexion aceptada");
                    createFitTransaction(client);
                } else {
                    LOGGER.warn("Conexión no Permitida " + ip.getHostAddress());
                    try {
                        client.close();
                    } catch (IOException e1) {
                        LOGGER.error(e1);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    /**
     * Called by a transaction after it reads its request. A second Detail with the same message id
     * replaces the first.
     */
    public synchronized void registerDetail(Detail pDetail) {
        this.inProcess.put(pDetail.getMessageId(), pDetail);
    }

    /**
     * Runs on the accept thread; the finally block always wakes any thread waiting in finish().
     */
    private synchronized void createFitTransaction(Socket pClient) {
        try {
            LOGGER.warn("Conexión aceptada " + pClient.getInetAddress().getHostAddress());
            activeFitTransactions++;
            processTransactions++;
            lastReceivedTransaction = sdf.format(new Date());
            // The constructor sets socket options and can throw SocketException, in which case the
            // thread is never started.
            FitTransaction fitTransaction = new FitTransaction(this, pClient, this.timeout);
            fitTransaction.start();
        } catch (SocketException ex) {
            LOGGER.warn("No se pudo iniciar la transacción de torravio", ex);
            // The transaction never started, so it will never report its end
            activeFitTransactions--;
            return;
        } finally {
            this.notifyAll();
        }
    }

    /**
     * Called once from the finally block of every transaction thread. The count is decremented
     * even when pDetail is null.
     */
    public synchronized void finishFitTransaction(Detail pDetail) {
        try {
        	// reverse() gives the registered Detail a new message id
        	if (pDetail != null && this.inProcess.remove(pDetail.getMessageId()) == null)
                this.inProcess.values().remove(pDetail);
            activeFitTransactions--;
            lastFinishTransaction = sdf.format(new Date());
        } catch (Exception e) {
            LOGGER.error(e);
        } finally {
            this.notifyAll();
        }
    }

    /**
     * wait() releases the monitor so that finishing transactions can enter finishFitTransaction
     * and notify.
     */
    private synchronized void finish() throws Exception {
        while (activeFitTransactions > 0) {
            this.wait();
        }
    }

    /**
     * Not synchronized. Passing true skips the close but still waits in finish() until no
     * transaction is active.
     */
    public void setRunning(boolean running) throws Exception {
        this.running = running;
        if (!this.running) {
            server.close();
        }
        finish();
    }
}
