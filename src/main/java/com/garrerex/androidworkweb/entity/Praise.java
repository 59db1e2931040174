/*
 * Plain data holder for one like, holding only the liker's name.
 */
package com.garrerex.androidworkweb.entity;

/**
 * 工友圈帖子的一次点赞：点赞人名字。
 */
public class Praise {
    private String wcName;

    public String getWcName() {
        return wcName;
    }

    public void setWcName(String wcName) {
        this.wcName = wcName;
    }
}
