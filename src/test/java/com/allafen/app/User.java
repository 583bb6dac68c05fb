package com.allafen.app;

import com.allafen.app.SocketChat.AppController;
import com.allafen.app.SocketChat.Peer;
import com.allafen.app.Utilities.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's user in a test, as a rule: a number of its own, logged in by logIn(); after the test
 * it is logged out (the session outlives the test's application) and the phones of peer() close.
 */
public final class User extends ExternalResource {

    public final AppController app = (AppController) RuntimeEnvironment.getApplication();
    public final SessionManager session = SessionManager.getInstance(app);
    public final String me = "+60" + System.nanoTime() % 1000000000L;
    private final List<Peer> peers = new ArrayList<>();

    @Override
    protected void before() {
        session.setPhoneNumberOfCurrentUser(me);
    }

    public void logIn() {
        session.setLoggedIn(true);
        session.setNumberVerified(true);
    }

    /**
     * Another phone, online as this user's number followed by suffix.
     */
    public Peer peer(String suffix) throws Exception {
        Peer peer = new Peer(me + suffix);
        peers.add(peer);
        return peer;
    }

    @Override
    protected void after() {
        session.setLoggedIn(false);
        session.setNumberVerified(false);
        session.setCurrentUserQr("");
        for (Peer peer : peers) {
            peer.close();
        }
    }
}
