package com.lc.ibps.cloud.request;

/**
 * Binds the request-local context to the thread that serves the request.
 */
public class RequestLocal {

    private static final ThreadLocal<RequestLocalModel> local = new ThreadLocal<RequestLocalModel>();

    public static RequestLocalModel current() {
        return local.get();
    }

    public static void set(RequestLocalModel model) {
        local.set(model);
    }

    public static void remove() {
        local.remove();
    }
}
