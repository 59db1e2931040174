/*
 * Holds nine String values and two long values, with accessors that only store and return them.
 * Compared with Subsidy_Fc it adds wcStateC, countDown and the wf-prefixed values, and it carries
 * wsMoneyIn where that class has smoney. It shares the effectivetime pair, wcIntime, wsStat,
 * createtiem and sdesc with that class.
 */
package com.garrerex.androidworkweb.entity;

public class SubsidyFac {
    private String wcStateC;
    /**
     * countDown is text, so nothing here derives it from the effectivetime pair or updates it as
     * time passes.
     */
    private String countDown;
    private String wfId;
    private String wfName;
    private String wcIntime;
    private String wsStat;
    private String wsMoneyIn;

    /**
     * The effectivetime pair are primitive longs that default to 0, and nothing checks that start
     * is not after end, so any range check is left to the caller.
     */
    private long effectivetimestart;
    private long effectivetimeend;
    /**
     * createtiem, unlike the two longs above, is text.
     */
    private String createtiem;
    private String sdesc;

    public String getWcStateC() {
        return wcStateC;
    }

    public void setWcStateC(String wcStateC) {
        this.wcStateC = wcStateC;
    }

    public String getCountDown() {
        return countDown;
    }

    public void setCountDown(String countDown) {
        this.countDown = countDown;
    }

    public String getWfId() {
        return wfId;
    }

    public String getWfName() {
        return wfName;
    }

    public void setWfName(String wfName) {
        this.wfName = wfName;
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

    public String getWsMoneyIn() {
        return wsMoneyIn;
    }

    public void setWsMoneyIn(String wsMoneyIn) {
        this.wsMoneyIn = wsMoneyIn;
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
