/*
 * Forwards socket events to AstroChatService: the listener keeps the service it was built with,
 * and each call passes the event's argument array unchanged to that service's _lambda$new$5.
 */
package at.teltetia.android.service;

import io.socket.emitter.Emitter;

final /* synthetic */ class AstroChatService$$Lambda$6 implements Emitter.Listener {
    private final AstroChatService arg$1;

    private AstroChatService$$Lambda$6(AstroChatService services) {
        this.arg$1 = services;
    }

    private static Emitter.Listener get$Lambda(AstroChatService services) {
        return new AstroChatService$$Lambda$6(services);
    }

    /**
     * Each call returns a new listener.
     */
    public static Emitter.Listener lambdaFactory$(AstroChatService services) {
        return new AstroChatService$$Lambda$6(services);
    }

    @Override
    public void call(Object[] args) {
        this.arg$1._lambda$new$5(args);
    }
}
