package com.talnolio.xrebel.sdk.reporting;

import com.talnolio.xrebel.sdk.protocol.MixpanelEvent;

import java.util.List;

/**
 * Manages reporting of user metrics.
 */
public interface Reporting {

    /**
     * Enqueues a new report event.
     * 
     * @param event the report event to enqueue
     */
    public void enqueue(MixpanelEvent event);

    /**
     * Polls the currently pooled events and empties the queue.
     * 
     * @return a list of {@link MixpanelEvent}
     */
    public List<MixpanelEvent> pollAll();

}
