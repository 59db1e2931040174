/*
 * Holds ten String values behind plain getters and setters with no logic. It mixes wr-prefixed
 * values with wc- and wf-prefixed ones, the same prefixes User and Factory use, and nothing here
 * ties any of them to those classes.
 */
package com.garrerex.androidworkweb.entity;

public class Inviter {
    private String wrId;
    /**
     * wrWcId and wcId are separate fields; nothing here links them or checks that they match.
     */
    private String wrWcId;
    private String wcId;
    private String wrName;
    private String wrCraete;
    private String wrUpdate;
    private String wcPhone;
    private String wfType;
    /**
     * Held as text, so any arithmetic or comparison needs parsing by the caller, and no format is
     * enforced.
     */
    private String wfMoney;
    private String wfDesc;

    public String getWfDesc() {
        return wfDesc;
    }

    public void setWfDesc(String wfDesc) {
        this.wfDesc = wfDesc;
    }

    public String getWfMoney() {
        return wfMoney;
    }

    public void setWfMoney(String wfMoney) {
        this.wfMoney = wfMoney;
    }

    public String getWfType() {
        return wfType;
    }

    public void setWfType(String wfType) {
        this.wfType = wfType;
    }

    public String getWcPhone() {
        return wcPhone;
    }

    public void setWcPhone(String wcPhone) {
        this.wcPhone = wcPhone;
    }

    public String getWrId() {
        return wrId;
    }

    public void setWrId(String wrId) {
        this.wrId = wrId;
    }

    public String getWrWcId() {
        return wrWcId;
    }

    public void setWrWcId(String wrWcId) {
        this.wrWcId = wrWcId;
    }

    public String getWcId() {
        return wcId;
    }

    public void setWcId(String wcId) {
        this.wcId = wcId;
    }

    public String getWrName() {
        return wrName;
    }

    public void setWrName(String wrName) {
        this.wrName = wrName;
    }

    public String getWrCraete() {
        return wrCraete;
    }

    public void setWrCraete(String wrCraete) {
        this.wrCraete = wrCraete;
    }

    public String getWrUpdate() {
        return wrUpdate;
    }

    public void setWrUpdate(String wrUpdate) {
        this.wrUpdate = wrUpdate;
    }
}
