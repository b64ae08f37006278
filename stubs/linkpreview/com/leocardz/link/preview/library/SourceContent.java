// Stand-in for the link-preview library's SourceContent: what a crawl read from a page.
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;

public class SourceContent {
    String title = "";
    String description = "";
    final List<String> images = new ArrayList<>();
    boolean success;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getImages() {
        return images;
    }

    public boolean isSuccess() {
        return success;
    }
}
