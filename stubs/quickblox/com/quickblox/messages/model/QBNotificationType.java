// Stand-in for QuickBlox's push notification types.
package com.quickblox.messages.model;

public enum QBNotificationType { PUSH, EMAIL }
