/*
 * Servlet that, on init, builds the session factory from the web app's library folder and starts a
 * FitServer listener. It also starts three Runner threads: the BPM monitor, plus a timeout manager
 * and an ended-flows manager that are loaded by class name. GET renders an HTML status page from
 * the current FitServer's getters. POST either stops the running listener or builds and starts a
 * new one, then renders the same page. destroy stops the listener and then the runners. The error
 * field carries the last toggle failure into the next page render.
 */
package com.torravio.server;

import com.torravio.common.Runner;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class FitServerServlet extends HttpServlet {

	private static final Logger LOGGER = TorravioLogger.getLogger();

	private static final long serialVersionUID = 1L;

	/**
	 * Replaced by doPost on each restart; the page always reads whichever instance is current.
	 */
	private FitServer server;
	private Runner bpm;
	private Runner bpmTimeoutManager;
	private Runner bpmEndedManager;
	

	/**
	 * Written by doPost and shown by doGet; one servlet instance serves all requests, so every
	 * viewer sees the same message.
	 */
	private String error = "";

	public void init(ServletConfig config) throws ServletException {
		try {
			// Points the session builder at `<webapp root>/WEB-INF/lib`.
			HbSession.build(config.getServletContext().getRealPath("") + "/WEB-INF/lib", new String[0]);
			// If the constructor fails to read its configuration or bind the port, init fails with
			// ServletException and none of the BPM runners are started.
			server = new FitServer();
			server.start();
			initBPMMonitor();
			initBPMTimeoutManager();
			initBPMEndedManager();
		} catch (IOException e) {
			LOGGER.error(e);
			throw new ServletException(e);
		}
	}

	/**
	 * Failures are only logged, so the field may stay null; destroy checks for null before
	 * stopping it.
	 */
	private void initBPMMonitor() {
		LOGGER.warn("Iniciando Contexto BPM");
		try {
			bpm = new BPMMonitor();
			Thread t = new Thread(bpm);
			t.start();
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}

	private void initBPMTimeoutManager() {
		LOGGER.warn("Iniciando Manejador de Timeouts BPM");
		try {
			// A class that does not implement Runner fails the cast; that failure is caught and
			// logged like a missing class.
			bpmTimeoutManager = (Runner)Class.forName("com.torravio.bpm.process.TimeoutManager").newInstance();
			Thread t = new Thread(bpmTimeoutManager);
			t.start();
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}
	
	private void initBPMEndedManager() {
		LOGGER.warn("Iniciando Manejador de Flujos Terminados BPM");
		try {
			bpmEndedManager = (Runner)Class.forName("com.torravio.bpm.process.EndFlows").newInstance();
			Thread t = new Thread(bpmEndedManager);
			t.start();
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}


	/**
	 * Each row calls a separate getter, so the figures can come from slightly different moments.
	 * The hidden field "estado" holds 1 while the listener runs and 0 otherwise, and the submit
	 * button posts it back to doPost.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/html");
		PrintWriter out = resp.getWriter();
		try {
			
			out.println("<html>");
			out.println("<head>");
			out.println("<title>FIT-BANK STATUS</title>");
			out.println("<meta http-equiv='Content-Type' content='text/html; charset=iso-8859-1'>");
			out.println("<style type='text/css'>");
			out.println("<!-- ");
			out.println("body {height: 100%;margin-left: 5px;margin-top: 5px;margin-right: 0px;margin-bottom: 0px;}");
			out.println(".subj {font-family: tahoma;font-size: 12px; color:#FFF; font-weight:bolder; text-align:center; background-color:#6D936D; padding-left:2px; padding-right:4px;}");
			out.println("td{font-family: tahoma;font-size: 12px; color:#000000; font-weight:normal;})");
			out.println(".listValor{text-align:left; padding-left:2px; padding-right:2px;}");
			out.println(".subtit{text-align:center; background-color:#F7F7F7; font-weight:bolder;}");
			out.println("table{border-collapse:collapse;}");
			out.println("--></style>");
			out.println("</head>");

			out.println("<body>");
			out.println("<form action='FIT' method='post'>");
			out.println("<table width=100% height=90%  border=0 cellpadding=0 cellspacing=0><tr><td>");
			out.println("<center>FIT-BANK</center>");
			// Shows the last toggle failure, or nothing when the last toggle succeeded.
			out.println("<BR><b>" + error + "</b><BR>");
			out.println("<table width=553 height=59 border=1 cellpadding=0 cellspacing=0 align=center>");

			out.println("<tr>");
			out.println("<td width=495 height=19 class=subj>Descripci&oacute;n </td>");
			out.println("<td width=100 class=subj>Estatus</td>");
			out.println("</tr>");
			out.println("<tr>");
			out.println("<td height=19 colspan=2 class=subtit>Socket de Servicio </td>");
			out.println("</tr>");

			out.println("<tr>");
			out.println("<td height=19 class=listValor>Estado</td>");
			String operacion;
			// One check sets the status image, the hidden state value and the button label
			// ("Detener" when running, "Iniciar" otherwise).
			if (server.isRunning()) {
                out.println("<td align='center'><img src='img/green-status.gif' width=20 height=20><input type='hidden' name='estado' value='1'></td>");
				operacion = "Detener";
			} else {
                out.println("<td align='center'><img src='img/red-status.gif' width=20 height=20><input type='hidden' name='estado' value='0'></td>");
				operacion = "Iniciar";
			}
			out.println("</tr>");

			out.println("<tr>");
			out.println("<td height=19 class=listValor>Puerto de Ejecuci&oacute;n </td>");
			out.println("<td align='center'>" + server.getPort() + "</td>");
			out.println("</tr>");

			out.println("<tr>");
			String ips = "";
			for (String ip : server.getValidIPs()) {
				ips += ip + ",";
			}
			out.println("<td height=19 class=listValor>IP de Conexion Validas</td>");
			out.println("<td align='center'>" + ips + "</td>");
			out.println("</tr>");

			out.println("<tr>");
			out.println("<td height=19 class=listValor colspan='2'><input type='submit' value='" + operacion + "' style='width:100%'></td>");
			out.println("</tr>");

			out.println("<tr>");
			out.println("<td height=19 colspan=2 class=subtit>Transacciones</td>");
			out.println("</tr>");

			out.println("<tr>");
			out.println("<td height=19 class=listValor>N&uacute;mero de Transacciones</td>");
			out.println("<td align='center'>" + server.getActiveFitTransactions() + "</td>");
			out.println("</tr>");

			out.println("<tr>");
			out.println("<td height=19 class=listValor>N&uacute;mero de Transacciones Procesadas</td>");
			out.println("<td align='center'>" + server.getProcessTransactions() + "</td>");
			out.println("</tr>");

			out.println("<tr>");
			out.println("<td height=19 class=listValor>Ultima transaccion recibida</td>");
			out.println("<td align='center'>" + server.getLastReceivedTransaction() + "</td>");
			out.println("</tr>");

			out.println("<tr>");
			out.println("<td height=19 class=listValor>Ultima transaccion finalizada</td>");
			out.println("<td align='center'>" + server.getLastFinishTransaction() + "</td>");
			out.println("</tr>");

			out.println("<tr>");
			out.println("<td height=19 colspan=2 class=subtit>Detalle</td>");
			out.println("</tr>");

			out.println("<tr>");
			out.println("<td height=19 colspan=2 class=subtit>");
			out.println("<table width='100%' border='1'>");
			out.println("<tr>");
			out.println("<th class=subj>Usuario</th>");
			out.println("<th class=subj>Terminal</th>");
			out.println("<th class=subj>Canal</th>");
			out.println("<th class=subj>Transacci\u00f3n</th>\t\t\t  ");
			out.println("<th class=subj>Tipo</th>\t\t\t  \t\t\t  ");
			out.println("</tr>");

			// Iterates a snapshot, so transactions may register or finish while the rows are
			// written.
			for (Detail detail : server.getInprocessTransactions()) {
				out.println("<tr>");
				// Client-supplied request fields are HTML-escaped before they are written.
				out.println("<td class=listValor>" + StringEscapeUtils.escapeHtml(detail.getUser()) + "</th>");
				out.println("<td class=listValor>" + StringEscapeUtils.escapeHtml(detail.getTerminal()) + "</th>");
				out.println("<td class=listValor>" + StringEscapeUtils.escapeHtml(detail.getChannel()) + "</th>");
				out.println("<td class=listValor>" + StringEscapeUtils.escapeHtml(detail.getSubsystem()) + "/"
						+ StringEscapeUtils.escapeHtml(detail.getTransaction()) + "/"
						+ StringEscapeUtils.escapeHtml(detail.getVersion()) + "</th>\t\t\t  ");
				out.println("<td class=listValor>" + StringEscapeUtils.escapeHtml(detail.getType()) + "</th>\t\t\t  \t\t\t  ");
				out.println("</tr>");
			}

			out.println("</table>");
			out.println("</td>");
			out.println("</tr>");

			out.println("</table>");
			out.println("</td>");
			out.println("</tr>");
			out.println("</table>");
			out.println("</form>");
			out.println("</body>");
			out.println("</html>");
		} catch (Exception e) {
			// Any failure while writing becomes a ServletException; the finally block closes the
			// writer either way.
			throw new ServletException(e);
		} finally {
			out.close();
		}
	}

	/**
	 * With estado=1 and a running server, the listener is stopped. Any other value, including 1
	 * when the server is stopped, builds a new FitServer on the configured port. If that port is
	 * still bound, the constructor throws and its message lands in error. With no parameter
	 * nothing changes.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String state = req.getParameter("estado");
		if (state != null) {
			// Cleared before the toggle, so the page shows only the outcome of this request.
			error = "";
			if (state.compareTo("1") == 0 && server != null && server.isRunning()) {
				try {
					// Blocks this request until every active transaction has finished.
					server.setRunning(false);
				} catch (Exception e) {
					error = e.getMessage();
				}
			} else {
				try {
					server = new FitServer();
					server.start();
				} catch (Exception e) {
					error = e.getMessage();
				}
			}
		}
		// Renders the page directly in the POST response.
		doGet(req, resp);
	}

	public void destroy() {
		try {

			// The listener is stopped first, which waits for active transactions, and only then
			// are the runners told to stop.
			server.setRunning(false);
            if(bpm != null)
            	bpm.setRunning(false);
            if(bpmTimeoutManager != null)
            	bpmTimeoutManager.setRunning(false);
            if(bpmEndedManager != null)
            	bpmEndedManager.setRunning(false);
		} catch (Exception ex) {
			LOGGER.warn(ex);
        }
	}

}
