package com.ixravio.ion.request;

/**
 * Asked by {@link CernRequest#cancel()} before a request is cancelled.
 */
public interface CancelHandler {

    /**
     * @param request the request about to be cancelled
     * @return true if the request may be cancelled, false to keep it running
     */
    boolean cancel(CernRequest<?> request);
}
