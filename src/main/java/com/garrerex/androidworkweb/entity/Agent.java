/*
 * Holds eight String values behind plain getters and setters, with no validation or conversion;
 * each setter overwrites its field and each getter returns it as stored.
 */
package com.garrerex.androidworkweb.entity;

public class Agent {
    /**
     * Each field is null until its setter runs, and setters accept null, so readers must allow for
     * it.
     */
    private String aid;
    private String aname;
    private String qq;
    private String cid;
    private String aphone;
    /**
     * Kept as text, so any format or ordering of these values is up to whoever sets and reads
     * them.
     */
    private String createdtiem;
    private String deletetiem;
    private String state;

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getAname() {
        return aname;
    }

    public void setAname(String aname) {
        this.aname = aname;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getAphone() {
        return aphone;
    }

    public void setAphone(String aphone) {
        this.aphone = aphone;
    }

    public String getCreatedtiem() {
        return createdtiem;
    }

    public void setCreatedtiem(String createdtiem) {
        this.createdtiem = createdtiem;
    }

    public String getDeletetiem() {
        return deletetiem;
    }

    public void setDeletetiem(String deletetiem) {
        this.deletetiem = deletetiem;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
