/*
 * Checks UtilityService's URL building across application modes, and Version parsing and ordering.
 * The first test works on one shared service instance, so each mode or server name it sets carries
 * into the assertions after it.
 */
package com.dormevio.android.corrlinksvideo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dormevio.android.corrlinksvideo.common.ApplicationMode;
import com.dormevio.android.corrlinksvideo.common.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import broker.BrokerServer;

@RunWith(RobolectricTestRunner.class)
public class UtilityServiceTest {

    @Test
    public void rootUrlFollowsModeAndDevelopmentServer() throws Exception {
        // getInstance gives the shared service, so the mode and server name set below stay in
        // effect for the rest of the test.
        UtilityService service = UtilityService.getInstance(RuntimeEnvironment.getApplication());
        service.setApplicationMode(ApplicationMode.PRODUCTION);
        assertTrue(service.getURL("api/Login").toString().startsWith("https://"));

        service.setApplicationMode(ApplicationMode.DEVELOPMENT);
        // In development mode the set server name replaces the built-in host, and the path follows
        // a slash, giving the plain http URL below.
        service.setDevelopmentModeServerName("127.0.0.1:8080");
        assertEquals(ApplicationMode.DEVELOPMENT, service.getApplicationMode());
        assertEquals("http://127.0.0.1:8080/api/Login", service.getURL("api/Login").toString());
        assertEquals("http://brokerone.devbroker.example:49729/",
                service.getRootURL(ApplicationMode.DEVELOPMENT, "brokerone").toString());

        // With the server name cleared, the URL falls back to a default development host, and an
        // empty path gives just the root.
        service.setDevelopmentModeServerName("");
        assertEquals("http://brokertest.devbroker.example/", service.getURL("").toString());

        // a GET goes to the server it is given, not to the stored one
        BrokerServer broker = BrokerServer.start(0, "stubs/broker-data.json", "10.77.0.2", 5004);
        // The stub's port is read back with broker.port(), and the finally block stops the stub
        // whether or not the assertion passes.
        try {
            service.setApplicationMode(ApplicationMode.PRODUCTION);
            assertTrue(service.getHttpGet(ApplicationMode.DEVELOPMENT, "127.0.0.1:" + broker.port(), "api/FutureSession/IdentityInfo").contains("{"));
        } finally {
            broker.stop();
        }
    }

    @Test
    public void versionsParseAndOrder() {
        assertEquals("1.2.3.0", Version.TryParse("1.2.3+build7").toString());
        assertNull(Version.TryParse(""));
        assertNull(Version.TryParse("1.2.3.4.5"));
        assertTrue(Version.TryParse("1.10").compareTo(Version.TryParse("1.9.9.9")) > 0);
        assertEquals(Version.TryParse("2"), Version.TryParse("2.0.0.0"));
    }
}
