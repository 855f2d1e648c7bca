/*
 * Resumes a suspended coroutine by failing its continuation with the given exception, which the
 * awaiting code then rethrows.
 */
package com.dorbefen.locationmanager.core;

import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuation;

public final class ContinuationHelper {
    public static void resumeWithException(RuntimeException exc, CancellableContinuation cont) {
        cont.resumeWith(ResultKt.createFailure(exc));
    }
}
