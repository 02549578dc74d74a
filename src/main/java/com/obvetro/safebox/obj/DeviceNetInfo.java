/*
 * Getter and setter holder for the three payload values; the field names equal the JSON keys, so a
 * name-based JSON mapper can read or write it directly.
 */
package com.obvetro.safebox.obj;

/**
 * 数据迁移二维码内容：{"flag":"safebox","ip":"192.168.1.5","port":20187}
 */
public class DeviceNetInfo {
    private String flag;
    private String ip;
    private int port;

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
