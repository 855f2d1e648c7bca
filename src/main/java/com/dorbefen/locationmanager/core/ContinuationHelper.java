package com.dorbefen.locationmanager.core;

import kotlin.Result;
import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuation;

public final class ContinuationHelper {
    /**
     * Resumes the continuation with a failed Kotlin Result, so the suspended caller sees the
     * exception thrown.
     */
    public static void resumeWithException(RuntimeException exc, CancellableContinuation cont) {
        cont.resumeWith(Result.constructor_impl(ResultKt.createFailure(exc)));
    }
}
