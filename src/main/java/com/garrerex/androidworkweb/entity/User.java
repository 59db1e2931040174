/*
 * Holds fifteen String values that are all public, so code can read and write them directly as
 * well as through the getters and setters, and both paths reach the same field with no checks
 * between. wfId also appears in Factory, FriendCircle and SubsidyFac, and wsMoneyIn and wsStat
 * also appear in SubsidyFac, each again as plain text.
 */
package com.garrerex.androidworkweb.entity;

public class User {
    /**
     * Public and mutable: any holder of a User can change any value without going through a
     * setter, so no setter can be relied on as the only place values change.
     */
    public String wcId;
    public String wcName;
    public String wcLoginName;
    public String wcIphone;
    public String wcState;
    /**
     * wcIntime, wcCreate and wcUpdate are text too, so no format is enforced for them.
     */
    public String wcIntime;
    public String wcOpenCode;
    public String wcHeadUrl;
    public String wfId;
    public String aId;
    public String wcCreate;
    public String wcUpdate;
    /**
     * Held as text like every field here, so any numeric use of wsMoneyIn or wsMoneyWork needs
     * parsing first.
     */
    public String wsMoneyIn;
    public String wsMoneyWork;
    public String wsStat;

    public String getWsStat() {
        return wsStat;
    }

    public void setWsStat(String wsStat) {
        this.wsStat = wsStat;
    }

    public String getWsMoneyIn() {
        return wsMoneyIn;
    }

    public void setWsMoneyIn(String wsMoneyIn) {
        this.wsMoneyIn = wsMoneyIn;
    }

    public String getWsMoneyWork() {
        return wsMoneyWork;
    }

    public void setWsMoneyWork(String wsMoneyWork) {
        this.wsMoneyWork = wsMoneyWork;
    }

    public String getWcId() {
        return wcId;
    }

    public void setWcId(String wcId) {
        this.wcId = wcId;
    }

    public String getWcName() {
        return wcName;
    }

    public void setWcName(String wcName) {
        this.wcName = wcName;
    }

    public String getWcLoginName() {
        return wcLoginName;
    }

    public void setWcLoginName(String wcLoginName) {
        this.wcLoginName = wcLoginName;
    }

    public String getWcIphone() {
        return wcIphone;
    }

    public void setWcIphone(String wcIphone) {
        this.wcIphone = wcIphone;
    }

    public String getWcState() {
        return wcState;
    }

    public void setWcState(String wcState) {
        this.wcState = wcState;
    }

    public String getWcIntime() {
        return wcIntime;
    }

    public void setWcIntime(String wcIntime) {
        this.wcIntime = wcIntime;
    }

    public String getWcOpenCode() {
        return wcOpenCode;
    }

    public void setWcOpenCode(String wcOpenCode) {
        this.wcOpenCode = wcOpenCode;
    }

    public String getWcHeadUrl() {
        return wcHeadUrl;
    }

    public void setWcHeadUrl(String wcHeadUrl) {
        this.wcHeadUrl = wcHeadUrl;
    }

    public String getWfId() {
        return wfId;
    }

    public void setWfId(String wfId) {
        this.wfId = wfId;
    }

    public String getaId() {
        return aId;
    }

    public void setaId(String aId) {
        this.aId = aId;
    }

    public String getWcCreate() {
        return wcCreate;
    }

    public void setWcCreate(String wcCreate) {
        this.wcCreate = wcCreate;
    }

    public String getWcUpdate() {
        return wcUpdate;
    }

    public void setWcUpdate(String wcUpdate) {
        this.wcUpdate = wcUpdate;
    }
}
