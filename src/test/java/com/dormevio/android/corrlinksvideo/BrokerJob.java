package com.dormevio.android.corrlinksvideo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import broker.BrokerServer;

/**
 * A job test under Robolectric against the broker stand-in with the start's data, started afresh
 * (with the app's singletons) for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrokerJob {

    protected BrokerServer broker;

    @Before
    public void startBroker() throws Exception {
        broker = Drive.broker();
    }

    @After
    public void stopBroker() {
        broker.stop();
    }
}
