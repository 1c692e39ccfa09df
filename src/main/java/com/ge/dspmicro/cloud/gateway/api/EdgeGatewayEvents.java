package com.ge.dspmicro.cloud.gateway.api;

/**
 * Defines constants for events relating to the edge gateway implementation.
 */
@Deprecated
public class EdgeGatewayEvents {
    
    /**
     * Ends with a slash, so event names appended to it form full topics.
     */
    public static final String CLOUD_GATEWAY_TOPIC = "com/ge/dspmicro/device/cloudgateway/";

    /**
     * Data notification event.
     */
    public static final String NOTIFY_EVENT = CLOUD_GATEWAY_TOPIC + "NOTIFY";
}
