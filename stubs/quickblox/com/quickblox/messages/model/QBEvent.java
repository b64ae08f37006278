// Stand-in for QuickBlox's push event: who gets it and what it says.
package com.quickblox.messages.model;

import com.quickblox.core.helper.StringifyArrayList;

public class QBEvent {
    private StringifyArrayList<Integer> userIds;
    private QBEnvironment environment;
    private QBNotificationType notificationType;
    private String message;

    public StringifyArrayList<Integer> getUserIds() { return userIds; }
    public void setUserIds(StringifyArrayList<Integer> userIds) { this.userIds = userIds; }
    public QBEnvironment getEnvironment() { return environment; }
    public void setEnvironment(QBEnvironment environment) { this.environment = environment; }
    public QBNotificationType getNotificationType() { return notificationType; }
    public void setNotificationType(QBNotificationType notificationType) { this.notificationType = notificationType; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
