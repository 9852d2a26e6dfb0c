/*
 * Mutable holder for one network snapshot: carrier identifiers and name, connection type and
 * subtype, and local address. Each field has a plain getter and setter with no validation or
 * conversion.
 */
package com.tordenix.rum.core.model.network;

public class NetworkData {
    /**
     * String fields start as null until set, so readers must handle absent carrier or address
     * data.
     */
    private String carrierIcc;
    private String carrierMcc;
    private String carrierMnc;
    private String carrierName;
    private String connectionSubtype;
    /**
     * An int code that this class never interprets. It defaults to 0 until set, so 0 cannot be
     * told apart from "never set".
     */
    private int connectionType;
    private String localAddress;

    public String getCarrierIcc() {
        return carrierIcc;
    }

    public void setCarrierIcc(String carrierIcc) {
        this.carrierIcc = carrierIcc;
    }

    public String getCarrierMcc() {
        return carrierMcc;
    }

    public void setCarrierMcc(String carrierMcc) {
        this.carrierMcc = carrierMcc;
    }

    public String getCarrierMnc() {
        return carrierMnc;
    }

    public void setCarrierMnc(String carrierMnc) {
        this.carrierMnc = carrierMnc;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getConnectionSubtype() {
        return connectionSubtype;
    }

    public void setConnectionSubtype(String connectionSubtype) {
        this.connectionSubtype = connectionSubtype;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    /**
     * Stored as given; the class does not check the address format.
     */
    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }
}
