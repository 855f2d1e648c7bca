package com.dorbefen.locationmanager.scheduler;

import com.dorbefen.locationmanager.service.AbstractService;

/**
 * Applies a schedule toggle: the enabled state and the {@code schedule} event.
 */
public class ScheduleService extends AbstractService {
    // TODO(GAPS E)
}
