package com.dorbefen.locationmanager.adapter.callback;

/**
 * Completion callback of an operation without a result.
 */
public interface TSCallback {
    /**
     * Has no failure path; called once the operation completes.
     */
    void onSuccess();
}
