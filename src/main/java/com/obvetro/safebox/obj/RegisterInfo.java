/*
 * Mutable record of registration and login details for a device and client. Details include
 * country code, client and OS versions, device model and push token, last device id, language,
 * channel and sub-channel for both login and registration, a registration uuid and abCfg. Every
 * field is private and has a getter and setter. With only the default constructor, values are
 * filled one by one through setters. No method checks, converts or combines values: each getter
 * returns exactly what its setter last stored.
 */
package com.obvetro.safebox.obj;

public class RegisterInfo {
    /**
     * An int, so it reads 0 until set, while every String field reads null until set.
     */
    private int countryCode;
    private String clientVersion;
    //设备型号
    private String deviceModel;
    //手机推送token
    private String deviceToken;
    //上次登陆设备id
    private String lastDeviceId;
    //语言
    private String language;
    //登陆渠道
    private String loginChannel;
    private String loginSubChannel;
    private String osVersion;
    //注册渠道
    private String regChannel;
    private String regSubChannel;
    //注册软件uuid
    private String registerUuid;
    /**
     * Stored and returned as an opaque string.
     */
    private String abCfg;

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getLastDeviceId() {
        return lastDeviceId;
    }

    public void setLastDeviceId(String lastDeviceId) {
        this.lastDeviceId = lastDeviceId;
    }

    public String getLoginChannel() {
        return loginChannel;
    }

    public void setLoginChannel(String loginChannel) {
        this.loginChannel = loginChannel;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLoginSubChannel() {
        return loginSubChannel;
    }

    public void setLoginSubChannel(String loginSubChannel) {
        this.loginSubChannel = loginSubChannel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getRegChannel() {
        return regChannel;
    }

    public void setRegChannel(String regChannel) {
        this.regChannel = regChannel;
    }

    public String getRegSubChannel() {
        return regSubChannel;
    }

    public void setRegSubChannel(String regSubChannel) {
        this.regSubChannel = regSubChannel;
    }

    public String getRegisterUuid() {
        return registerUuid;
    }

    public void setRegisterUuid(String registerUuid) {
        this.registerUuid = registerUuid;
    }

    public String getAbCfg() {
        return abCfg;
    }

    public void setAbCfg(String abCfg) {
        this.abCfg = abCfg;
    }
}
