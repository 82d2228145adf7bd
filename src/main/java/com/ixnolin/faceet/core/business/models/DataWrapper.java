/*
 * Wraps a result together with a load state and an optional error, so callers can handle loading,
 * success and failure through one type. The static factories fix the pairings: error carries no
 * data, while loading and success carry data and no error.
 */
package com.ixnolin.faceet.core.business.models;

import com.lorrilin.liveness.ResourceState;
import com.ixnolin.faceet.core.business.exceptions.BaseException;

public final class DataWrapper<T> {
    public final BaseException error;
    public final ResourceState status;
    public final T result;

    /**
     * This public constructor accepts any combination, so a wrapper built directly need not follow
     * the factories' pairings.
     */
    public DataWrapper(ResourceState resourceState, T data, BaseException exception) {
        status = resourceState;
        result = data;
        error = exception;
    }

    public ResourceState getStatus() {
        return status;
    }

    public static <T> DataWrapper<T> error(BaseException exception) {
        // The result is null for errors, so callers should check status before reading getResult.
        return new DataWrapper<>(ResourceState.ERROR, null, exception);
    }

    public static <T> DataWrapper<T> loading(T data) {
        return new DataWrapper<>(ResourceState.LOADING, data, null);
    }

    public static <T> DataWrapper<T> success(T data) {
        return new DataWrapper<>(ResourceState.SUCCESS, data, null);
    }

    public BaseException getError() {
        return error;
    }

    public T getResult() {
        return result;
    }
}
