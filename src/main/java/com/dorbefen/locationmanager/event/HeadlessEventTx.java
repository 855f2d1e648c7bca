package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Hands a {@link HeadlessEvent} to the app's headless task: posts it on greenrobot's default
 * {@link EventBus}, where that task subscribes to {@code HeadlessEvent}.
 */
public final class HeadlessEventTx {

    private HeadlessEventTx() {
    }

    /**
     * Delivery happens only if a subscriber is registered on the default bus at this moment;
     * nothing queues the event for later.
     */
    public static void fire(HeadlessEvent event) {
        TSLog.logger.debug(TSLog.info("HeadlessEventTx: " + event.getEventName()));
        EventBus.getDefault().post(event);
    }
}
