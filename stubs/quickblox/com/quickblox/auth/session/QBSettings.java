// Stand-in for QuickBlox's QBSettings.
package com.quickblox.auth.session;

import android.content.Context;
import com.quickblox.core.LogLevel;

public class QBSettings {
    private static final QBSettings instance = new QBSettings();
    private LogLevel logLevel;

    public static QBSettings getInstance() {
        return instance;
    }

    /** The in-process chat service needs no application credentials. */
    public void init(Context context, String applicationId, String authorizationKey, String authorizationSecret) {
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Only kept here; in QuickBlox the level sets SDK logging.
     */
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
