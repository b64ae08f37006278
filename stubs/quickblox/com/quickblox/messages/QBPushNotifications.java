// Stand-in for QuickBlox's push notifications API: an event is kept by the in-process service
// (QBServer.pushEvents); no device receives it.
package com.quickblox.messages;

import com.quickblox.chat.QBServer;
import com.quickblox.core.server.Performer;
import com.quickblox.messages.model.QBEvent;

public class QBPushNotifications {
    public static Performer<QBEvent> createEvent(QBEvent event) {
        return new Performer<>(() -> {
            QBServer.me();
            QBServer.pushEvents.add(event);
            return event;
        });
    }
}
