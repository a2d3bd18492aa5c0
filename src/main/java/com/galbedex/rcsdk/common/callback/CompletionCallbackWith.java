package com.galbedex.rcsdk.common.callback;

import com.galbedex.rcsdk.common.error.SkyException;

/**
 * Result of a query. Java, so Kotlin callers may override it with nullable or non-null parameters.
 */
public interface CompletionCallbackWith<T> {
    void onSuccess(T result);

    void onFailure(SkyException e);
}
