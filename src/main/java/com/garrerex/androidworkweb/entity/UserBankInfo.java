/*
 * Holds seven String values behind plain getters and setters with no validation, so whatever text
 * is set, including null or an empty string, is returned unchanged.
 */
package com.garrerex.androidworkweb.entity;

public class UserBankInfo {
    private String cid;
    private String cname;
    /**
     * cbankno is text, which keeps any leading zeros and length exactly as given; nothing here
     * checks its format.
     */
    private String cbankno;
    private String cbank;
    private String baddress;
    /**
     * positivecardurl and reversecardurl are stored as given; nothing here fetches or checks them.
     */
    private String positivecardurl;
    private String reversecardurl;

    public String getCbankno() {
        return cbankno;
    }

    public void setCbankno(String cbankno) {
        this.cbankno = cbankno;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getCbank() {
        return cbank;
    }

    public void setCbank(String cbank) {
        this.cbank = cbank;
    }

    public String getBaddress() {
        return baddress;
    }

    public void setBaddress(String baddress) {
        this.baddress = baddress;
    }

    public String getPositivecardurl() {
        return positivecardurl;
    }

    public void setPositivecardurl(String positivecardurl) {
        this.positivecardurl = positivecardurl;
    }

    public String getReversecardurl() {
        return reversecardurl;
    }

    public void setReversecardurl(String reversecardurl) {
        this.reversecardurl = reversecardurl;
    }
}
