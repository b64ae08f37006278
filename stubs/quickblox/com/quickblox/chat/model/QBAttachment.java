// Stand-in for QuickBlox's QBAttachment: a file reference carried by a chat message.
package com.quickblox.chat.model;

import java.io.Serializable;

/**
 * Unlike the SDK's QBAttachment, this stub has no content type, size, width, height or duration.
 */
public class QBAttachment implements Serializable {
    private String type;
    private String id;
    private String name;
    private String url;
    private String data;

    public QBAttachment(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
