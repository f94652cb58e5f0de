package com.zenralix.doubleagent.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Virtual processes are placed by name: a component's process name as the framework builds it,
 * and the stub process that carries a vpid in its name (read back when the process starts).
 */
public class ProcessNamesTest {

    @Test
    public void componentProcessNamesAreBuiltAsTheFrameworkDoes() {
        assertEquals("com.example.app", LBEUtils.getProcessName(null, "com.example.app"));
        assertEquals("com.example.app:push", LBEUtils.getProcessName(":push", "com.example.app"));
        assertEquals("com.example.shared", LBEUtils.getProcessName("com.example.shared", "com.example.app"));
    }

    @Test
    public void aStubProcessNameCarriesItsVpid() {
        assertEquals("com.vapp.aide.intl:p7", Configuration.getProxyProcessName(7));
        assertEquals(7, Configuration.getVPidFromProcessName(Configuration.getProxyProcessName(7)));
        assertEquals(-1, Configuration.getVPidFromProcessName("com.vapp.aide.intl:mdserver"));
        assertEquals(-1, Configuration.getVPidFromProcessName("com.vapp.aide.intl"));
        assertTrue(LBEUtils.isVPidAvailable(49));
        assertFalse("vpids from 50 on need the 64-bit helper", LBEUtils.isVPidAvailable(50));
    }
}
