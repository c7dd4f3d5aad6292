package com.jalnotra;

import java.util.TimerTask;

/**
 * Re-issues a request with its retry count incremented by one.
 */
final class RequestRetryTask extends TimerTask {
    private AdViewBase.Request request;

    RequestRetryTask(AdViewBase.Request request) {
        this.request = request;
    }

    @Override
    public final void run() {
        // Each run builds a new request one retry higher, so a request first sent with count 0 is
        // re-sent as count 1.
        new AdViewBase.Request(request.content, request.url, request.method, request.retryCount + 1);
    }
}
