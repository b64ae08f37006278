// Stand-in for QuickBlox's QBContent: uploads copy the file's bytes into a temporary folder of the in-process chat
// service (QBServer.files). The public URL is the copy's file: URI, or, when the system property
// quickblox.content.url is set (by a local server that serves QBServer.content(uid)), that prefix plus the uid.
package com.quickblox.content;

import com.quickblox.chat.QBServer;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.server.Performer;
import java.io.File;
import java.nio.file.Files;

public class QBContent {
    private static File folder;

    public static Performer<QBFile> uploadFileTask(File file, boolean publicAccess, String tags) {
        return uploadFileTask(file, publicAccess, tags, null);
    }

    public static Performer<QBFile> uploadFileTask(File file, boolean publicAccess, String tags, QBProgressCallback progress) {
        return new Performer<>(() -> {
            if (folder == null) folder = Files.createTempDirectory("quickblox-content").toFile();
            String uid = QBServer.newId();
            File stored = new File(folder, uid);
            Files.copy(file.toPath(), stored.toPath());
            QBServer.files.put(uid, stored);
            if (progress != null) progress.onProgressUpdate(100);
            String base = System.getProperty("quickblox.content.url");
            return new QBFile(QBServer.files.size(), uid, tags, base != null ? base + uid : stored.toURI().toString());
        });
    }
}
