package com.ralrevik.notification;

/**
 * One notification from the server. status 0 means the user has not read it yet; the list marks
 * it 1 once opened.
 */
public class NotifyData {
    public int entityId;
    public String customerId;
    public String topic;
    public String message;
    public String dateSent;
    public String url;
    public int type;
    public int status;
    public int productId;
    public int categoryId;
    public int linkGroupId;

    public String getTopic() {
        return topic;
    }

    public String getTitle() {
        return topic;
    }

    public String getMessage() {
        return message;
    }

    public String getContent() {
        return message;
    }

    public String getDate() {
        return dateSent;
    }
}
