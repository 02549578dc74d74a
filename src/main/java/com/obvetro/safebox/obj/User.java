/*
 * Account data filled from a server response; only the phone number and country code can be
 * changed afterwards, and every other field has a getter only.
 */
package com.obvetro.safebox.obj;

/**
 * 服务器返回的用户信息（Gson 映射）
 */
public class User {
    private String id;
    private String phoneNumber;
    private int countryCode;
    private boolean vip;
    /**
     * Kept as a String exactly as received; no date parsing happens in this class, so any expiry
     * comparison is left to the reader.
     */
    private String vipExpireDate;
    private String registerUuid;

    public String getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(int countryCode) {
        this.countryCode = countryCode;
    }

    public boolean isVip() {
        return vip;
    }

    public String getVipExpireDate() {
        return vipExpireDate;
    }

    public String getRegisterUuid() {
        return registerUuid;
    }
}
