/*
 * Serializable request sent over the socket. The answer comes back as a Detail with a Response
 * attached. For a reversal, reverse is "1", messageIdReverse names the message being undone, and
 * messageId holds a new id.
 */
package com.torravio.dto.management;

import java.io.Serializable;

/**
 * Solicitud de transaccion que llega por el socket, y su respuesta.
 */
public class Detail implements Serializable {

    /**
     * Both ends of the socket must load this class with the same serialVersionUID, or
     * deserialization fails.
     */
    private static final long serialVersionUID = 1L;

    private String messageId;
    private String user;
    private String terminal;
    private String channel;
    private String subsystem;
    private String transaction;
    private String version;
    private String type;
    /**
     * Holds a string, and a reversal is marked by the value "1" rather than by a boolean.
     */
    private String reverse;
    /**
     * On a reversal this holds the messageId of the original request.
     */
    private String messageIdReverse;
    /**
     * Left unset on requests. The answer's Response carries the code, the message and any trace.
     */
    private Response response;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String pMessageId) {
        messageId = pMessageId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String pUser) {
        user = pUser;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String pTerminal) {
        terminal = pTerminal;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String pChannel) {
        channel = pChannel;
    }

    public String getSubsystem() {
        return subsystem;
    }

    public void setSubsystem(String pSubsystem) {
        subsystem = pSubsystem;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String pTransaction) {
        transaction = pTransaction;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String pVersion) {
        version = pVersion;
    }

    public String getType() {
        return type;
    }

    public void setType(String pType) {
        type = pType;
    }

    public String getReverse() {
        return reverse;
    }

    public void setReverse(String pReverse) {
        reverse = pReverse;
    }

    public String getMessageIdReverse() {
        return messageIdReverse;
    }

    public void setMessageIdReverse(String pMessageIdReverse) {
        messageIdReverse = pMessageIdReverse;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response pResponse) {
        response = pResponse;
    }

    @Override
    public String toString() {
        // Null fields print as null. A new request M1 on WEB 01/0001/01 gives "M1 WEB 01/0001/01
        // reverso=null null null".
        return messageId + " " + channel + " " + subsystem + "/" + transaction + "/" + version + " reverso=" + reverse
                + " " + messageIdReverse + " " + response;
    }
}
