// Stand-in for the link-preview library's TextCrawler: fetches the page with OkHttp on a
// background thread and reads its <title>, og:description or meta description, and
// og:image, then reports them on the main thread unless cancel() came first.
package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TextCrawler {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");

    private volatile boolean cancelled;

    public void makePreview(LinkPreviewCallback callback, String url) {
        callback.onPre();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            SourceContent content = crawl(url.contains("://") ? url : "http://" + url);
            main.post(() -> {
                if (!cancelled) callback.onPos(content, !content.success);
            });
        }, "TextCrawler").start();
    }

    /**
     * Unlike the library, which cancels its background task, this only sets a flag: the crawl
     * thread runs on and only the onPos call is dropped.
     */
    public void cancel() {
        cancelled = true;
    }

    private static SourceContent crawl(String url) {
        SourceContent content = new SourceContent();
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) return content;
            HttpUrl pageUrl = response.request().url();
            String html = response.body().string();
            Matcher title = TITLE.matcher(html);
            if (title.find()) content.title = text(title.group(1));
            String description = null, metaDescription = null;
            Matcher meta = META.matcher(html);
            while (meta.find()) {
                String key = null, value = null;
                Matcher attr = ATTR.matcher(meta.group());
                while (attr.find()) {
                    String name = attr.group(1).toLowerCase();
                    String attrValue = attr.group(3) != null ? attr.group(3) : attr.group(4);
                    if (name.equals("property") || name.equals("name")) key = attrValue.toLowerCase();
                    else if (name.equals("content")) value = text(attrValue);
                }
                if (key == null || value == null) continue;
                if (key.equals("og:description")) description = value;
                else if (key.equals("description")) metaDescription = value;
                else if (key.equals("og:image")) {
                    HttpUrl image = pageUrl.resolve(value);
                    if (image != null) content.images.add(image.toString());
                }
            }
            content.description = description != null ? description : metaDescription != null ? metaDescription : "";
            content.success = true;
        } catch (Exception e) {
            content.success = false;
        }
        return content;
    }

    private static String text(String html) {
        return Html.fromHtml(html).toString().trim();
    }
}
