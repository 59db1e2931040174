/*
 * Holds six String values and two long values behind plain getters and setters with no logic. It
 * shares most names with SubsidyFac, but it has wcName and smoney, and it lacks wcStateC,
 * countDown, the wf-prefixed values and wsMoneyIn.
 */
package com.garrerex.androidworkweb.entity;

public class Subsidy_Fc {
    private String wcName;
    private String wcIntime;
    private String wsStat;
    /**
     * Kept as text, so summing or comparing values needs parsing by the caller.
     */
    private String smoney;
    /**
     * These are primitive longs, so they read 0 when never set, and an unset range cannot be told
     * apart from one that starts or ends at 0.
     */
    private long effectivetimestart;
    private long effectivetimeend;
    private String createtiem;
    private String sdesc;

    public String getWcName() {
        return wcName;
    }

    public void setWcName(String wcName) {
        this.wcName = wcName;
    }

    public String getWcIntime() {
        return wcIntime;
    }

    public void setWcIntime(String wcIntime) {
        this.wcIntime = wcIntime;
    }

    public String getWsStat() {
        return wsStat;
    }

    public void setWsStat(String wsStat) {
        this.wsStat = wsStat;
    }

    public String getSmoney() {
        return smoney;
    }

    public void setSmoney(String smoney) {
        this.smoney = smoney;
    }

    public long getEffectivetimestart() {
        return effectivetimestart;
    }

    public void setEffectivetimestart(long effectivetimestart) {
        this.effectivetimestart = effectivetimestart;
    }

    public long getEffectivetimeend() {
        return effectivetimeend;
    }

    public void setEffectivetimeend(long effectivetimeend) {
        this.effectivetimeend = effectivetimeend;
    }

    public String getCreatetiem() {
        return createtiem;
    }

    public void setCreatetiem(String createtiem) {
        this.createtiem = createtiem;
    }

    public String getSdesc() {
        return sdesc;
    }

    public void setSdesc(String sdesc) {
        this.sdesc = sdesc;
    }
}
