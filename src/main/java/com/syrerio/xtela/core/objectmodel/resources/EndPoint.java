package com.syrerio.xtela.core.objectmodel.resources;

/**
 * The endpoint resource kept by the MS.  It travels over SOAP as a bean,
 * so each property has a getter and a setter.
 */
public class EndPoint {

    private String description;
    private String ipaddress;
    private int features;
    private int state;
    private String gmtOffset;
    private String version;

    public EndPoint() {
    }

    /**
     * Refresh the properties that change with each start of the agent.
     */
    public void refreshDynamicProperties(int state, String gmtOffset, String version) {
        this.state = state;
        this.gmtOffset = gmtOffset;
        this.version = version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    /**
     * The flags the endpoint was created with: 0x20 WCM, 0x4 STI-capable.
     */
    public int getFeatures() {
        return features;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getGmtOffset() {
        return gmtOffset;
    }

    public void setGmtOffset(String gmtOffset) {
        this.gmtOffset = gmtOffset;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String toString() {
        return "EndPoint[description=" + description + ", ipaddress=" + ipaddress +
            ", features=0x" + Integer.toHexString(features) + ", state=" + state +
            ", gmtOffset=" + gmtOffset + ", version=" + version + "]";
    }
}
