package com.dorbefen.locationmanager.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions a request left denied.
 */
public class PermissionDenials {
    /**
     * Empty after construction; one entry per permission left denied.
     */
    public final List<PermissionDenial> denials = new ArrayList<>();
}
