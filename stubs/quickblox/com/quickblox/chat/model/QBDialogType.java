// Stand-in for QuickBlox's QBDialogType, with the numeric codes that the app stores.
package com.quickblox.chat.model;

public enum QBDialogType {
    PUBLIC_GROUP(1), GROUP(2), PRIVATE(3);

    private final int code;

    QBDialogType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static QBDialogType parseByCode(int code) {
        for (QBDialogType type : values()) if (type.code == code) return type;
        return null;
    }
}
