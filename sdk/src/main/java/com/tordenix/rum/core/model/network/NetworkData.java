/*
 * Serializable holder for a device's connection type and subtype, carrier name and codes, and
 * local address. Every field starts null, and the setters store values as given without checks, so
 * readers must handle null for anything never set.
 */
package com.tordenix.rum.core.model.network;

import java.io.Serializable;

public class NetworkData implements Serializable {

    private static final long serialVersionUID = 4602660784226199932L;
    /**
     * Coarse connection kind; connectionSubtype below carries the finer radio technology.
     */
    private String connectionType;
    /** (相当于网络接口类型) 2G/3G/4G/5G/WIFI
     * GPRS,EDGE,UMTS,HSDPA,HSUPA,CDMA,EVDO 0（ revision 0,A,B）, 1xRTT, HSPA,iDEN,EHRPD, LTE,HSPAP, NR（5G）
     */
    private String connectionSubtype;

    /**
     * 运营商名称
     */
    private String carrierName;

    /**
     * 国家代码
     */
    private String carrierIcc;


    /**
     * 移动国家代码（中国的为460）
     */
    private String carrierMcc;

    /**
     * 移动网络号码
     */
    private String carrierMnc;

    /**
     * 本地ip
     */
    private String localAddress;

    /**
     * The getters and setters below pair one-to-one with the fields and hold no logic.
     */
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

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

}
