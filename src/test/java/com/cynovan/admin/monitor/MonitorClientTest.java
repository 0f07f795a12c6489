package com.cynovan.admin.monitor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonitorClientTest {
    /** The monitor server answers a client with each registered component's check. */
    @Test(timeout = 60000)
    public void clientGetsTheRegisteredComponentsStatus() throws Exception {
        MonitoredComponent component = new MonitoredComponent("wpTestComponent") {
            public MonitorData check() {
                MonitorData md = new MonitorData(getName());
                md.setStatus(MonitorConstants.COMPONENT_OK);
                return md;
            }
        };
        MonitorRequestServer server = MonitorRequestServer.getInstance();
        server.addMonitoredComponent(component);
        while (!server.isActive()) {
            Thread.sleep(100);
        }
        String status = MonitorClient.getStatus("127.0.0.1");
        assertTrue(status, status.contains("<component name=\"" + component.getName() + "\" status=\"10090\">"));
    }
}
