/*
 * Passes socket events, with their argument array unchanged, to the static
 * AstroChatService._lambda$new$3. It holds no state, so every caller shares one instance.
 */
package at.teltetia.android.service;

import io.socket.emitter.Emitter;

final /* synthetic */ class AstroChatService$$Lambda$4 implements Emitter.Listener {
    private static final AstroChatService$$Lambda$4 instance = new AstroChatService$$Lambda$4();

    private AstroChatService$$Lambda$4() {
    }

    public static Emitter.Listener lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object[] args) {
        AstroChatService._lambda$new$3(args);
    }
}
