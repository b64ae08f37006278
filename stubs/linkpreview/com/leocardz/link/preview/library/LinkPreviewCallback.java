// Stand-in for the link-preview library's LinkPreviewCallback: onPre() before a crawl starts,
// onPos() with its result on the main thread (isNull: no preview could be made).
package com.leocardz.link.preview.library;

public interface LinkPreviewCallback {
    void onPre();

    void onPos(SourceContent sourceContent, boolean isNull);
}
