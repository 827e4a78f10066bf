package com.evvalor.playablo;

import org.junit.After;
import org.junit.Before;

import backend.Backend;

/** Base of the tests: each runs against a fresh server stand-in, started before it and stopped after it. */
public abstract class StandInTest {
    protected Backend backend;

    @Before
    public void startStandIn() throws Exception {
        backend = StandIn.start();
    }

    @After
    public void stopStandIn() {
        backend.stop();
    }
}
