/*
 * Mutable holder for the RC IP, gateway and mask strings, each null until its setter runs; setters
 * store values as given, with no format check.
 */
package com.galbedex.rcsdk.common.airlink;

/**
 * RC network settings: IP address, gateway and mask.
 */
public class NetworkConfig {
    private String ip;
    private String gateway;
    private String mask;

    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public String getGateway() { return gateway; }
    public void setGateway(String gateway) { this.gateway = gateway; }
    public String getMask() { return mask; }
    public void setMask(String mask) { this.mask = mask; }
}
