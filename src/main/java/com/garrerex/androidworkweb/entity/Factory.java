/*
 * Holds nine String values and one int count behind plain getters and setters with no logic, so
 * values pass through exactly as set. It carries fewer fields than FactoryDetail, and it keeps
 * wfCreate and wfUpdate as text where that class uses long numbers.
 */
package com.garrerex.androidworkweb.entity;

public class Factory {
    private String wfId;
    private String wfName;
    private String wfCity;
    /**
     * The salary bounds are Strings, so nothing here compares them or checks that wfSalaryMin is
     * not above wfSalaryMax; numeric use needs parsing by the caller.
     */
    private String wfSalaryMin;
    private String wfSalaryMax;
    private String wfLable;
    private String imgPath;
    private String wfCreate;
    private String wfUpdate;
    /**
     * A primitive int, so an instance whose setter never ran reads 0, the same as an explicit zero
     * count.
     */
    private int countNum;

    public String getWfId() {
        return wfId;
    }

    public void setWfId(String wfId) {
        this.wfId = wfId;
    }

    public String getWfName() {
        return wfName;
    }

    public void setWfName(String wfName) {
        this.wfName = wfName;
    }

    public String getWfCity() {
        return wfCity;
    }

    public void setWfCity(String wfCity) {
        this.wfCity = wfCity;
    }

    public String getWfSalaryMin() {
        return wfSalaryMin;
    }

    public void setWfSalaryMin(String wfSalaryMin) {
        this.wfSalaryMin = wfSalaryMin;
    }

    public String getWfSalaryMax() {
        return wfSalaryMax;
    }

    public void setWfSalaryMax(String wfSalaryMax) {
        this.wfSalaryMax = wfSalaryMax;
    }

    public String getWfLable() {
        return wfLable;
    }

    public void setWfLable(String wfLable) {
        this.wfLable = wfLable;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getWfCreate() {
        return wfCreate;
    }

    public void setWfCreate(String wfCreate) {
        this.wfCreate = wfCreate;
    }

    public String getWfUpdate() {
        return wfUpdate;
    }

    public void setWfUpdate(String wfUpdate) {
        this.wfUpdate = wfUpdate;
    }

    public int getCountNum() {
        return countNum;
    }

    public void setCountNum(int countNum) {
        this.countNum = countNum;
    }
}
