/*
 * Plain holder for one row of the chat list, filled through setters and read back through getters.
 * It has no logic of its own, so nothing here checks or derives one field from another.
 */
package com.allafen.app.SocketChat;

/**
 * One row of the chat list: the chat partner (a number, or a group id when isgroupchat is 1), its
 * document, the latest message with its GMT time and, for an own message, its tick status.
 */
public class ChatListItem {

    /**
     * documentId is the local chat document for this partner, as findDocumentIdOfReceiver returns
     * it.
     */
    private String receiverUid, receiverName, receiverImageUrl, documentId;
    /**
     * Time, date, count and tick are kept as the strings given; nothing here parses them, so their
     * formats are set by whoever fills the row.
     */
    private String newMessage, newMessageTime, newMessageDate, newMessageCount, tickStatus;
    /**
     * These flags are stored independently of newMessageCount and tickStatus; the code that fills
     * the row must keep them consistent.
     */
    private boolean hasNewMessage, showTick;
    /**
     * An int field defaults to 0, so a row whose setter is never called reads as one-to-one.
     */
    private int isgroupchat;

    public String getReceiverUid() {
        return receiverUid;
    }

    public void setReceiverUid(String receiverUid) {
        this.receiverUid = receiverUid;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverImageUrl() {
        return receiverImageUrl;
    }

    public void setReceiverImageUrl(String receiverImageUrl) {
        this.receiverImageUrl = receiverImageUrl;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getNewMessage() {
        return newMessage;
    }

    public void setNewMessage(String newMessage) {
        this.newMessage = newMessage;
    }

    public String getNewMessageTime() {
        return newMessageTime;
    }

    public void setNewMessageTime(String newMessageTime) {
        this.newMessageTime = newMessageTime;
    }

    public void setNewMessageDate(String newMessageDate) {
        this.newMessageDate = newMessageDate;
    }

    public String getNewMessageCount() {
        return newMessageCount;
    }

    public void setNewMessageCount(String newMessageCount) {
        this.newMessageCount = newMessageCount;
    }

    public String getTickStatus() {
        return tickStatus;
    }

    public void setTickStatus(String tickStatus) {
        this.tickStatus = tickStatus;
    }

    public boolean hasNewMessage() {
        return hasNewMessage;
    }

    public void setHasNewMessage(boolean hasNewMessage) {
        this.hasNewMessage = hasNewMessage;
    }

    public boolean isShowTick() {
        return showTick;
    }

    public void setShowTick(boolean showTick) {
        this.showTick = showTick;
    }

    public int getIsgroupchat() {
        return isgroupchat;
    }

    public void setIsgroupchat(int isgroupchat) {
        this.isgroupchat = isgroupchat;
    }
}
