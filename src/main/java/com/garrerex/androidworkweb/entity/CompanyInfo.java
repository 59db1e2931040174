/*
 * Plain data holder with one text field and its getter and setter.
 */
package com.garrerex.androidworkweb.entity;

/**
 * 关于我们：公司介绍文字。
 */
public class CompanyInfo {
    private String info;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
