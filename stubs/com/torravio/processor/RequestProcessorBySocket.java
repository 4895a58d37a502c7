/*
 * Stand-in for the bank's transaction engine, which is not part of this project: it does no banking work.
 * It answers each request with a new Detail carrying the request's fields and a Response that names the
 * subsystem/transaction/version processed, or reversed when the request's reverse is "1".
 */
package com.torravio.processor;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Response;

public class RequestProcessorBySocket {

    private final Detail request;

    public RequestProcessorBySocket(Detail pDetail) {
        request = pDetail;
    }

    public Detail process() {
        Detail answer = new Detail();
        answer.setMessageId(request.getMessageId());
        answer.setUser(request.getUser());
        answer.setTerminal(request.getTerminal());
        answer.setChannel(request.getChannel());
        answer.setSubsystem(request.getSubsystem());
        answer.setTransaction(request.getTransaction());
        answer.setVersion(request.getVersion());
        answer.setType(request.getType());
        answer.setReverse(request.getReverse());
        answer.setMessageIdReverse(request.getMessageIdReverse());
        String action = "1".equals(request.getReverse()) ? "reversada" : "procesada";
        answer.setResponse(new Response("0", "Transacción " + request.getSubsystem() + "/" + request.getTransaction()
                + "/" + request.getVersion() + " " + action, null));
        return answer;
    }
}
