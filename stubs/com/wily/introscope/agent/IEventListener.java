package com.wily.introscope.agent;

import com.wily.introscope.spec.server.transactiontrace.TransactionComponentData;

/**
 * Stand-in for the agent's transaction event post-processor: it sees each event before the event
 * is sent.
 */
public interface IEventListener {

    void noticeEvent(TransactionComponentData event);
}
