package com.quatera.pokey.request;

/**
 * Receives each {@link BaseApiRequest} when it has finished, on the main thread.
 */
public interface RequestEventListener {

    void requestFinished(BaseApiRequest finishedRequest);
}
