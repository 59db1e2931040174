/*
 * Plain data holder for one comment: the commenter's name and the comment text, each with a getter
 * and a setter and no other logic.
 */
package com.garrerex.androidworkweb.entity;

/**
 * 工友圈帖子下的一条评论：评论人名字和评论内容。
 */
public class Comment {
    private String wcName;
    private String replayContent;

    public String getWcName() {
        return wcName;
    }

    public void setWcName(String wcName) {
        this.wcName = wcName;
    }

    public String getReplayContent() {
        return replayContent;
    }

    public void setReplayContent(String replayContent) {
        this.replayContent = replayContent;
    }
}
