// Stand-in for QuickBlox's QBFile: an uploaded file on the in-process chat service.
package com.quickblox.content.model;

/**
 * Unlike the SDK's QBFile, this stub is immutable, with no setters, name, size or content type.
 */
public class QBFile {
    private final Integer id;
    private final String uid;
    private final String tags;
    private final String publicUrl;

    public QBFile(Integer id, String uid, String tags, String publicUrl) {
        this.id = id;
        this.uid = uid;
        this.tags = tags;
        this.publicUrl = publicUrl;
    }

    public Integer getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getTags() {
        return tags;
    }

    public String getPublicUrl() {
        return publicUrl;
    }
}
