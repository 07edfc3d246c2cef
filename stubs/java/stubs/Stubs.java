/*
 * Starts every stand-in in stubs/ once per JVM and points the app's server settings (system
 * properties) at them. Used by the start command and by the tests. Not part of the app.
 */
package stubs;

public final class Stubs {
    private static boolean started;

    private Stubs() { }

    public static synchronized void startAll() throws Exception {
        if (started) return;
        started = true;
        stubs.remote.RemoteStubs.start();
        ThemeArtStub.start();
        FeedStub.start();
        stubs.oldremote.OldRemoteStubs.start();
        stubs.svc.Svc.start();
    }
}
