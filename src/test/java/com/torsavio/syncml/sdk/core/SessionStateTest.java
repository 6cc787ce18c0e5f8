package com.torsavio.syncml.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLChal;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;

import org.junit.Test;

/**
 * The session's answer to the status of the server's header, which ClientCoreImpl hands it
 * before sending the alerts again.
 */
public class SessionStateTest {

    @Test
    public void unauthorizedWithAnMd5ChallengeRetriesWithMd5AndFailsOnTheSameChallenge() throws Exception {
        SyncSettings settings = new SyncSettings();
        settings.setUser("user7");
        settings.setPassword("secret");
        SessionState state = new SessionState(settings, null);
        state.getConnectionInfo();
        assertEquals("syncml:auth-basic", credType(state));

        state.processResponse(new SyncMLHeader(), unauthorized("syncml:auth-md5"));
        assertFalse(state.isAuthenticated());
        assertEquals("syncml:auth-md5", credType(state));
        try {
            state.processResponse(new SyncMLHeader(), unauthorized("syncml:auth-md5"));
            fail();
        } catch (SynchronizationException e) {
            assertEquals(SyncResult.SYNC_INVALID_LOGIN, e.getReason());
        }
        try {
            state.processResponse(new SyncMLHeader(), unauthorized(null));
            fail();
        } catch (SynchronizationException e) {
            assertEquals(SyncResult.SYNC_UNAUTHORIZED, e.getReason());
        }
    }

    private static String credType(SessionState state) {
        SyncMLHeader header = new SyncMLHeader();
        state.setAuth(header);
        return header.getCred().getType();
    }

    private static SyncMLStatus unauthorized(String challenge) {
        SyncMLStatus status = new SyncMLStatus();
        status.setData("401");
        if (challenge != null) {
            SyncMLChal chal = new SyncMLChal();
            chal.setType(challenge);
            chal.setFormat("b64");
            chal.setNextNonce("bm9uY2U=");
            status.setChal(chal);
        }
        return status;
    }
}
