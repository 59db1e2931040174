/*
 * Holds a wider set of values than Factory under the same wf-prefixed names, behind plain getters
 * and setters with no logic. Unlike Factory, wfCreate and wfUpdate are long numbers, and pathList
 * is a Gson JsonElement where Factory has a single imgPath string. The three description strings
 * and num have no counterpart in Factory.
 */
package com.garrerex.androidworkweb.entity;

import com.google.gson.JsonElement;

public class FactoryDetail {
    private String wfId;
    private String wfName;
    private String wfCity;
    private String wfSalaryMin;
    private String wfSalaryMax;
    private String wfLable;
    /**
     * A Gson JsonElement can be a JSON array, object, primitive or JsonNull, and the field itself
     * may also be plain null, so readers must check its kind (isJsonArray and similar) before
     * unpacking it.
     */
    private JsonElement pathList;
    /**
     * These are primitive longs, so an unset value reads 0 and cannot be told apart from an
     * explicit 0.
     */
    private long wfCreate;
    private long wfUpdate;
    private String wfDesc;
    private String wfSalaryDesc;
    private String wfWorkDesc;
    private int num;

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public JsonElement getPathList() {
        return pathList;
    }

    public void setPathList(JsonElement pathList) {
        this.pathList = pathList;
    }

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

    public long getWfCreate() {
        return wfCreate;
    }

    public void setWfCreate(long wfCreate) {
        this.wfCreate = wfCreate;
    }

    public long getWfUpdate() {
        return wfUpdate;
    }

    public void setWfUpdate(long wfUpdate) {
        this.wfUpdate = wfUpdate;
    }

    public String getWfDesc() {
        return wfDesc;
    }

    public void setWfDesc(String wfDesc) {
        this.wfDesc = wfDesc;
    }

    public String getWfSalaryDesc() {
        return wfSalaryDesc;
    }

    public void setWfSalaryDesc(String wfSalaryDesc) {
        this.wfSalaryDesc = wfSalaryDesc;
    }

    public String getWfWorkDesc() {
        return wfWorkDesc;
    }

    public void setWfWorkDesc(String wfWorkDesc) {
        this.wfWorkDesc = wfWorkDesc;
    }
}
