package com.galbedex.rcsdk.common.callback;

import com.galbedex.rcsdk.common.error.SkyException;

/**
 * Result of an action: null on success, the error otherwise. Java, so Kotlin callers may override
 * it with a nullable or non-null parameter and pass lambdas.
 */
public interface CompletionCallback {
    void onResult(SkyException e);
}
