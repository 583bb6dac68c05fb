/*
 * Holds one chat row as plain fields with getters and setters. ChatMessagesScreen.loadMessages
 * builds one item per stored message id and reuses it across reloads. Fields the adapter changes,
 * such as download status and the played flag, therefore survive a reload. Time and delivery
 * status are rewritten from the store on every pass.
 */
package com.allafen.app.SocketChat;

import android.net.Uri;

/**
 * One row of the chat screen: a message, or a line of the server (a date, a group notice) when
 * isDate. The media paths hold the file (or, before its download, the URL) of that type; TS is
 * the local time as "H:mm".
 */
public class ChatMessageItem {

    /**
     * messageType holds the code that ChatMessagesScreen.send uses: "0" text, "1" image, "2"
     * video, "6" sticker. deliveryStatus is "0" for a message just sent. size is the stored byte
     * count formatted by Formatter.formatShortFileSize.
     */
    private String messageId, messageType, textMessage, TS, deliveryStatus, size, thumbnailPath;
    /**
     * ChatMessagesScreen.setContent writes the same message string into all of these and into
     * textMessage, so the message type alone decides which field a row reads.
     */
    private String imagePath, videoPath, audioPath, placeInfo, contactInfo;
    /**
     * receiverUid is the chat partner on every row, not the sender. senderNumber is the stored
     * "from". senderName is looked up from contacts only in group chats and stays null otherwise.
     */
    private String receiverUid, senderNumber, senderName;
    /**
     * isDate is true both for the day rows that loadMessages inserts and for stored messages
     * flagged serverMessage. A day row carries its day text in textMessage.
     */
    private boolean isSelf, isDate, isGroupMessage, isPlayed;
    /**
     * Starts at 0. loadMessages keeps the larger of the stored and current value, so it never goes
     * back down. The step from 0 to 1 reruns setContent, so the paths move from the URL to the
     * downloaded file.
     */
    private int downloadStatus;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public String getTS() {
        return TS;
    }

    /**
     * Receives the first five characters of formatDate's "HH:mm:ss ..." output, so "09:41:07 ..."
     * is stored as "09:41".
     */
    public void setTS(String TS) {
        this.TS = TS;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * The image as a Uri, for views that take one.
     */
    public Uri getImageUrl() {
        // Returns null when no path is set. A downloaded file's path parses to a Uri with no
        // scheme, while a URL not yet downloaded keeps its http scheme.
        return imagePath == null ? null : Uri.parse(imagePath);
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getPlaceInfo() {
        return placeInfo;
    }

    public void setPlaceInfo(String placeInfo) {
        this.placeInfo = placeInfo;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    public String getReceiverUid() {
        return receiverUid;
    }

    public void setReceiverUid(String receiverUid) {
        this.receiverUid = receiverUid;
    }

    public String getSenderNumber() {
        return senderNumber;
    }

    public void setSenderNumber(String senderNumber) {
        this.senderNumber = senderNumber;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public void setSelf(boolean self) {
        isSelf = self;
    }

    public boolean isDate() {
        return isDate;
    }

    public void setDate(boolean date) {
        isDate = date;
    }

    public boolean isGroupMessage() {
        return isGroupMessage;
    }

    public void setGroupMessage(boolean groupMessage) {
        isGroupMessage = groupMessage;
    }

    public boolean isPlayed() {
        return isPlayed;
    }

    public void setPlayed(boolean played) {
        isPlayed = played;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
