/*
 * Serves one accepted connection on its own thread using Java object serialization. It reads a
 * Detail request and processes it inside a database transaction. It then sends "OK" and waits for
 * an acknowledgement before committing. Next it sends the processed Detail and waits for a second
 * acknowledgement, running a reverse if that exchange fails. A final "OK" ends the exchange.
 * Whatever path is taken, the finally block closes the session and socket and reports to FitServer
 * so its active count drops.
 */
package com.torravio.server;

import com.torravio.common.Helper;
import com.torravio.common.MessageIdGenerator;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.exception.ExceptionHandler;
import com.torravio.common.exception.TorravioCommitableException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.processor.RequestProcessorBySocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class FitTransaction extends Thread {

	private static final Logger LOGGER = TorravioLogger.getLogger();

	private final FitServer server;
	private final Socket client;
	/**
	 * Seconds; each socket read waits at most half of this.
	 */
	private final int timeout;

	private InputStream in = null;
	private OutputStream out = null;
	private ObjectOutputStream oout = null;
	private ObjectInputStream oin = null;
	private Detail originalDetail;

	public FitTransaction(FitServer pServer, Socket pClient, int pTimeout) throws SocketException {
		server = pServer;
		timeout = pTimeout;
		client = pClient;
		// Linger zero makes close() reset the connection at once, discarding unsent data.
		client.setSoLinger(true, 0);
		// Converts seconds to milliseconds and halves them: a timeout of 60 gives 60*1000*50/100 =
		// 30000 ms.
		client.setSoTimeout(pTimeout * 1000 * 50 / 100);
	}

	@Override
	public void run() {
		Detail detail = null;
		try {
			// The session and transaction are opened before the request is read, so processing and
			// the commit run inside them.
			Helper.setSession(HbSession.getInstance().openSession());
			Helper.beginTransaction();
			try {
				prepareCommunication();
				// On a timeout or socket error the method returns early, but the finally block
				// still runs and reports originalDetail, which is null if nothing was read.
				originalDetail = (Detail) oin.readObject();
			} catch (SocketTimeoutException e) {
				LOGGER.debug("Timeout del socket", e);
				return;
			} catch (SocketException e) {
				LOGGER.debug("Error del socket", e);
				return;
			}
			LOGGER.debug("Comunicación Preparada ");
			try {
				detail = process();
			} catch (TorravioCommitableException ex) {
				ExceptionHandler eh = new ExceptionHandler(ex, "es");
				this.originalDetail.setResponse(eh.manage());
				detail = originalDetail;
			}
			LOGGER.debug("Detail Procesado ");
			boolean error = false;
			try {
				error = manageTransaction();
			} catch (Throwable errCommit) {
				ExceptionHandler eh = new ExceptionHandler(errCommit, "es");
				this.originalDetail.setResponse(eh.manage());
				detail = originalDetail;
			}
			LOGGER.debug("Proceso de commit con error? " + error);
			// error is true only when manageTransaction already rolled back after a socket
			// failure; no response is sent then.
			if (!error) {
				error = manageResponse(detail);
				LOGGER.debug("Proceso de respuesta con error? " + error + " " + detail.getResponse());
				if (detail.getResponse().getStackTrace() != null)
					LOGGER.debug(detail.getResponse().getStackTrace());
			}
			// The closing "OK" is sent only when the response was acknowledged.
			if (!error) {
				finishTransaction();
				LOGGER.debug("Transaccion finalizada");
			}
		} catch (IOException e) {
			LOGGER.error(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} finally {
			close();
			// Passes the processed Detail when there is one, otherwise the request as read, so the
			// server can drop it from the in-process map.
			server.finishFitTransaction(detail == null ? originalDetail : detail);
		}
	}

	private void prepareCommunication() throws IOException {
		in = client.getInputStream();
		// The ObjectInputStream constructor reads the peer's stream header, so it blocks and is
		// subject to the read timeout.
		oin = new ObjectInputStream(in);
	}

	private Detail process() throws IOException, TorravioCommitableException {
		// Names the thread after the request's message id.
		Thread.currentThread().setName(originalDetail.getMessageId());
		out = client.getOutputStream();
		// The output stream is opened only after the request has been read; the ObjectOutputStream
		// constructor writes its header immediately.
		oout = new ObjectOutputStream(out);
		// Registered before processing, so the request appears on the status page while it runs.
		server.registerDetail(originalDetail);
		return detailProcess(originalDetail);
	}

	private Detail detailProcess(Detail pDetail) {
		RequestProcessorBySocket processor = new RequestProcessorBySocket(pDetail);
		Detail detail = processor.process();
		LOGGER.debug(detail);
		return detail;
	}

	/**
	 * Returns true after rolling back when the acknowledgement times out or the socket fails. A
	 * flush failure rolls back and rethrows to run().
	 */
	private boolean manageTransaction() throws Exception {
		try {
			oout.writeObject("OK");
			oout.flush();
			// Sets the same half-timeout again before waiting for the client's acknowledgement.
			client.setSoTimeout(timeout * 1000 * 50 / 100);
			// The acknowledgement's content is ignored; any object counts.
			oin.readObject();
			try {
				Helper.flushTransaction();
			} catch (Exception e) {
				LOGGER.warn("RollBack");
				try {
                    Helper.rollbackTransaction();
				} catch (Exception e1) {
					LOGGER.debug("Error al hacer rollback...", e1);
				}
				throw e;
			}
            // Commits only after the client has acknowledged and the flush succeeded.
            Helper.commitTransaction();
			return false;
		} catch (SocketTimeoutException e) {
			LOGGER.debug("Timeout del socket, haciendo rollback...", e);
            Helper.rollbackTransaction();
			return true;
		} catch (SocketException e) {
			LOGGER.debug("Excepción en el socket, haciendo rollback...", e);
            Helper.rollbackTransaction();
			return true;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns true after reversing when the response is not acknowledged in time or the socket
	 * fails. By then the work is already committed, so reverse() compensates for it.
	 */
	private boolean manageResponse(Detail pDetail) throws IOException {
		try {
			oout.writeObject(pDetail);
			oout.flush();
			oin.readObject();
			return false;
		} catch (SocketTimeoutException e) {
			LOGGER.debug("Timeout del socket, ejecutando reverse...", e);
			reverse();
			return true;
		} catch (SocketException e) {
			LOGGER.debug("Excepción en el socket, ejecutando reverse...", e);
			reverse();
			return true;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the reverse flag, keeps the old id in messageIdReverse, assigns a fresh id for the same
	 * channel and processes the Detail again; the result is discarded.
	 */
	private void reverse() {
		originalDetail.setReverse("1");
		originalDetail.setMessageIdReverse(originalDetail.getMessageId());
		originalDetail.setMessageId(MessageIdGenerator.getInstance().generateId(originalDetail.getChannel()));
		detailProcess(originalDetail);
	}

	/**
	 * A failure to send the closing "OK" is only logged, since the work is already committed and
	 * acknowledged.
	 */
	private void finishTransaction() {
		try {
			oout.writeObject("OK");
			oout.flush();
		} catch (IOException e) {
			LOGGER.error(e);
		}
	}

	/**
	 * The session is closed first. The streams and the socket are then closed one by one, each
	 * failure logged separately so the later closes still run.
	 */
	private void close() {
        Helper.closeSession();
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
				LOGGER.warn(e.getMessage());
			}
		}
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
				LOGGER.warn(e.getMessage());
			}
		}
		if (client != null) {
			try {
				client.close();
			} catch (Exception e) {
				LOGGER.warn(e.getMessage());
			}
		}
	}


}
