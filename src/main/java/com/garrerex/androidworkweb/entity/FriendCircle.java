/*
 * Holds thirteen String values plus two lists, one of Comment and one of Praise objects, behind
 * plain getters and setters with no logic. The lists are stored and handed back by reference, so
 * the object shares them with whoever set or reads them. Names such as wfName, wfDesc and
 * wcHeadUrl reuse prefixes seen in Factory and User, and fcsupportCount is text rather than a
 * number.
 */
package com.garrerex.androidworkweb.entity;

import java.util.ArrayList;

public class FriendCircle {
    private String wmId;
    private String wcId;
    private String type;
    private String wfName;
    private String wfId;
    private String wfDesc;
    private String wcName;
    private String fcContent;
    private String fcheadImg;
    private String wcHeadUrl;
    private String createtime;
    /**
     * A String, not a number, so counting or incrementing it means parsing first; nothing here
     * keeps it in step with praiseList or fcsupportNames.
     */
    private String fcsupportCount;
    private String fcsupportNames;
    /**
     * Null until setCommentList runs; no empty list is created, so iterating without a null check
     * throws a NullPointerException. The same holds for praiseList.
     */
    private ArrayList<Comment> commentList;
    private ArrayList<Praise> praiseList;


    public String getWfName() {
        return wfName;
    }

    public void setWfName(String wfName) {
        this.wfName = wfName;
    }

    public ArrayList<Comment> getCommentList() {
        return commentList;
    }

    /**
     * Stores the given list itself, not a copy, so later changes the caller makes to that
     * ArrayList also show up here.
     */
    public void setCommentList(ArrayList<Comment> commentList) {
        this.commentList = commentList;
    }

    public ArrayList<Praise> getPraiseList() {
        return praiseList;
    }

    public void setPraiseList(ArrayList<Praise> praiseList) {
        this.praiseList = praiseList;
    }

    public String getFcheadImg() {
        return fcheadImg;
    }

    public void setFcheadImg(String fcheadImg) {
        this.fcheadImg = fcheadImg;
    }

    public String getWcHeadUrl() {
        return wcHeadUrl;
    }

    public void setWcHeadUrl(String wcHeadUrl) {
        this.wcHeadUrl = wcHeadUrl;
    }

    public String getWmId() {
        return wmId;
    }

    public void setWmId(String wmId) {
        this.wmId = wmId;
    }

    public String getWcName() {
        return wcName;
    }

    public void setWcName(String wcName) {
        this.wcName = wcName;
    }

    public String getWfId() {
        return wfId;
    }

    public void setWfId(String wfId) {
        this.wfId = wfId;
    }

    public String getFcsupportCount() {
        return fcsupportCount;
    }

    public void setFcsupportCount(String fcsupportCount) {
        this.fcsupportCount = fcsupportCount;
    }

    public String getFcsupportNames() {
        return fcsupportNames;
    }

    public void setFcsupportNames(String fcsupportNames) {
        this.fcsupportNames = fcsupportNames;
    }

    public String getWcId() {
        return wcId;
    }

    public void setWcId(String wcId) {
        this.wcId = wcId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWfDesc() {
        return wfDesc;
    }

    public void setWfDesc(String wfDesc) {
        this.wfDesc = wfDesc;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getFcContent() {
        return fcContent;
    }

    public void setFcContent(String fcContent) {
        this.fcContent = fcContent;
    }
}
