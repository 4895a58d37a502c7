/*
 * Builds message ids from a channel prefix, the current millisecond and a counter shared through
 * the single instance.
 */
package com.torravio.common;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Genera identificadores de mensaje unicos por canal.
 */
public final class MessageIdGenerator {

    private static final MessageIdGenerator INSTANCE = new MessageIdGenerator();

    private final AtomicLong sequence = new AtomicLong();

    private MessageIdGenerator() {
    }

    public static MessageIdGenerator getInstance() {
        return INSTANCE;
    }

    public String generateId(String pChannel) {
        // Channel WEB, clock 1700 and the third call give WEB1700-3, so two ids in one millisecond
        // still differ.
        return pChannel + System.currentTimeMillis() + "-" + sequence.incrementAndGet();
    }
}
