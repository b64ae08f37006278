/*
 * Stands in for the backend's feed (newsline, as rest/services/LentService and SocialTapeService call it): posts with
 * files and tags, likes and dislikes, comments with replies, subscriptions, tag search, reports, and the uploaded files
 * themselves under /uploads/. Part of BackendServer; runs under its lock.
 */
package com.syrera.habar.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrera.habar.stub.server.BackendServer.Reply;
import com.syrera.habar.stub.server.BackendServer.Req;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static com.syrera.habar.stub.server.BackendServer.iso;
import static com.syrera.habar.stub.server.BackendServer.map;
import static com.syrera.habar.stub.server.BackendServer.str;

/**
 * Keeps posts, uploaded files, comments, subscriptions and tags in static maps and answers the
 * app's feed requests from them. handle() picks a branch by method and path, reads ids from the
 * JSON body or the query, changes the maps and builds the reply through postJson, fileJson and
 * commentJson, while download() serves stored bytes. Every new object, and every like or
 * subscription receipt, takes its id from the one counter lastId and its time from now(), so ids
 * and creation times both grow in creation order. reset() empties the maps but keeps both
 * counters.
 */
final class Feed {

    /**
     * How many of a root comment's oldest replies the root listing embeds; the rest come from GET
     * comments/childs.
     */
    private static final int CHILDS_IN_ROOT = 3;

    static final class Post {
        int id, userId;
        String title, body, previewText;
        long createdAt, updatedAt;
        Integer previewFileId;
        List<Integer> fileIds = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        Map<Integer, Boolean> marks = new HashMap<>(); // user -> like (true) or dislike (false)
    }

    static final class Upload {
        int id;
        /**
         * Null until a post's fill() lists this upload in file_ids; fileJson reports null as 0.
         */
        Integer newsId;
        String title, type, name;
        /**
         * thumb is null when the upload had no thumbnail part, and fileJson then gives no
         * thumbnail_url.
         */
        byte[] data, thumb;
        long createdAt;
    }

    static final class Comment {
        int id, newsId, userId;
        /**
         * parentId is null for a root comment; answerId and answerName only name whom a reply
         * answers and take no part in lookups.
         */
        Integer parentId, answerId;
        String answerName, body;
        long createdAt, updatedAt;
        /**
         * A removed comment stays in the map with an empty body, so its replies and childs_count
         * remain.
         */
        boolean deleted;
        /**
         * User ids that liked it; a set, so liking twice counts once.
         */
        Set<Integer> likes = new HashSet<>();
    }

    private static final Map<Integer, Post> posts = new LinkedHashMap<>();
    private static final Map<Integer, Upload> uploads = new HashMap<>();
    /**
     * Insertion order is creation order, which childs() relies on to list replies oldest first.
     */
    private static final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private static final Map<String, Integer> subscriptions = new LinkedHashMap<>(); // "subscriber:publisher" -> id
    /**
     * Tag name to id, handed out the first time fill() meets the tag; later edits never remove an
     * entry.
     */
    private static final Map<String, Integer> tagIds = new LinkedHashMap<>();
    /**
     * One counter for every id this class hands out; ids start at 1, so the -1 given for a missing
     * key matches nothing.
     */
    private static int lastId;
    private static long lastTime;

    private Feed() {
    }

    /**
     * lastId and lastTime are not cleared, so ids and times after a reset still grow past the
     * earlier ones.
     */
    static void reset() {
        posts.clear();
        uploads.clear();
        comments.clear();
        subscriptions.clear();
        tagIds.clear();
    }

    static Reply handle(Req r, String p, Integer me) {
        // writes need the signed-in user, but for the ones that name their user themselves
        if (me == null && !r.method.equals("GET") && r.q("user_id") == null && !p.startsWith("subscriptions"))
            return Reply.status(401);
        // A multipart upload has no JSON body; its branch reads the parts instead and gets an
        // empty object here.
        JsonObject b = r.isMultipart() ? new JsonObject() : r.json();
        // Every case returns, so control gets past the switch only for paths no case names.
        switch (r.method + " " + p) {
            case "GET newsline": { // SocialTapeService: one user's notes, bodies cut to maxlen
                List<Object> list = new ArrayList<>();
                // Without maxlen no body is cut; without user_id the default -1 matches no post
                // and the list is empty.
                int maxLen = r.qi("maxlen", Integer.MAX_VALUE);
                for (Post post : page(newestFirst(r.qi("user_id", -1)), r)) {
                    Map<String, Object> json = postJson(post, me);
                    // Only the reply is cut; the stored body stays whole.
                    if (post.body.length() > maxLen) json.put("body", post.body.substring(0, maxLen));
                    list.add(json);
                }
                return Reply.json(list);
            }
            case "GET newsline/feed":
                // count in the reply is the total of all posts, not of the page.
                return portion(newestFirst(null), r, me);
            case "GET newsline/user_news":
                return portion(newestFirst(r.qi("user_id", -1)), r, me);
            case "POST newsline": {
                Post post = new Post();
                post.id = ++lastId;
                post.createdAt = post.updatedAt = now();
                // This form carries only title and body in the query, so the post gets no preview
                // text, files or tags.
                if (r.q("user_id") != null) { // SocialTapeService.createNote
                    post.userId = r.qi("user_id", -1);
                    post.title = r.q("title");
                    post.body = r.q("body");
                } else {
                    // me is not null here: a write without user_id outside subscriptions was
                    // already refused with 401.
                    post.userId = me;
                    fill(post, b);
                }
                posts.put(post.id, post);
                return Reply.json(map("news_id", post.id));
            }
            case "POST newsline/remove": {
                Post post = posts.get(id(r, b, "news_id"));
                // An explicit user_id stands for the caller; either way the caller must own the
                // post.
                Integer who = r.q("user_id") != null ? Integer.valueOf(r.qi("user_id", -1)) : me;
                if (post == null) return Reply.status(404);
                if (who == null || post.userId != who) return Reply.status(403);
                posts.remove(post.id);
                // Comments and attached uploads go with the post; uploads no post claimed stay.
                comments.values().removeIf(c -> c.newsId == post.id);
                uploads.values().removeIf(u -> u.newsId != null && u.newsId == post.id);
                return Reply.json(map());
            }
            case "POST newsline/like":
            case "POST newsline/dislike":
            case "POST newsline/remove_mark": {
                Post post = posts.get(id(r, b, "news_id"));
                if (post == null) return Reply.status(404);
                // A user holds at most one mark per post: like stores true, dislike false, and
                // either replaces the other.
                if (p.endsWith("remove_mark")) post.marks.remove(me);
                else post.marks.put(me, p.endsWith("/like"));
                // The like_id is fresh on each call and is not stored.
                return Reply.json(p.endsWith("remove_mark") ? map() : map("like_id", ++lastId));
            }
            case "POST newsline/files":
                return upload(r);
            case "POST newsline/files/remove": {
                Upload u = uploads.remove(id(r, b, "file_id"));
                if (u == null) return Reply.status(404);
                for (Post post : posts.values()) {
                    // Integer.valueOf selects List.remove(Object), so the id is removed rather
                    // than the element at index u.id.
                    post.fileIds.remove(Integer.valueOf(u.id));
                    if (Integer.valueOf(u.id).equals(post.previewFileId)) post.previewFileId = null;
                }
                return Reply.json(map());
            }
            case "GET newsline/tags": {
                String search = r.q("search") == null ? "" : r.q("search").toLowerCase(Locale.ROOT);
                Map<String, Integer> counts = new LinkedHashMap<>();
                // Each post's tags are unique after fill(), so a count is the number of posts with
                // that tag.
                for (Post post : posts.values())
                    for (String tag : post.tags) if (tag.toLowerCase(Locale.ROOT).contains(search)) counts.merge(tag, 1, Integer::sum);
                // Example: posts tagged [a, b] and [b] give b:2 then a:1; the stable sort keeps
                // first-met order among equal counts.
                return Reply.json(counts.entrySet().stream()
                        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                        .map(e -> map("tag", e.getKey(), "count", e.getValue())).collect(Collectors.toList()));
            }
            case "GET newsline/by_tags": {
                // Query tags are normalized like stored ones, so #Sport finds sport; any one
                // shared tag matches, and the result is not paged.
                Set<String> wanted = r.qs("tags").stream().map(Feed::tagName).collect(Collectors.toSet());
                return Reply.json(newestFirst(null).stream().filter(post -> post.tags.stream().anyMatch(wanted::contains))
                        .map(post -> postJson(post, me)).collect(Collectors.toList()));
            }
            case "POST newsline/report": {
                JsonElement news = b.get("news_id"), comment = b.get("comment_id");
                // A report only checks that the named post or comment exists; nothing is recorded.
                if (news != null && !news.isJsonNull() && !posts.containsKey(news.getAsInt())) return Reply.status(404);
                if (comment != null && !comment.isJsonNull() && !comments.containsKey(comment.getAsInt())) return Reply.status(404);
                return Reply.json(map());
            }
            case "GET subscriptions": {
                // The colon keeps subscriber 1 from matching a key such as 12:5.
                String prefix = r.qi("subscriber_id", -1) + ":";
                List<Object> list = new ArrayList<>();
                for (String key : subscriptions.keySet()) {
                    if (!key.startsWith(prefix)) continue;
                    int publisher = Integer.parseInt(key.substring(prefix.length()));
                    List<Post> theirs = newestFirst(publisher);
                    // The creation time of the publisher's newest post, or null when there is
                    // none.
                    list.add(map("publisher_id", publisher, "last_news_time", theirs.isEmpty() ? null : iso(theirs.get(0).createdAt)));
                }
                return Reply.json(list);
            }
            case "POST subscriptions":
            case "POST subscriptions/remove": {
                // The same pair again returns the id it already has, so subscribing twice adds
                // nothing.
                String key = id(r, b, "subscriber_id") + ":" + id(r, b, "publisher_id");
                if (p.endsWith("remove")) return subscriptions.remove(key) == null ? Reply.status(404) : Reply.json(map());
                return Reply.json(map("subscription_id", subscriptions.computeIfAbsent(key, k -> ++lastId)));
            }
            case "GET comments": { // the newest root comments older than start_date, each with its first replies
                Integer newsId = r.qi("news_id", -1);
                // start_date is the created_at of the last comment shown; the strict comparison
                // skips that one, and without it every root comment qualifies.
                long before = r.q("start_date") == null ? Long.MAX_VALUE : parseIso(r.q("start_date"));
                return Reply.json(comments.values().stream()
                        .filter(c -> c.newsId == newsId && c.parentId == null && c.createdAt < before)
                        .sorted(Comparator.comparingLong((Comment c) -> c.createdAt).reversed())
                        .limit(r.qi("limit", 20)).map(c -> commentJson(c, me, true)).collect(Collectors.toList()));
            }
            case "GET comments/childs": { // the next replies after start_date, oldest first
                Integer parent = r.qi("parent_id", -1);
                long after = r.q("start_date") == null ? Long.MIN_VALUE : parseIso(r.q("start_date"));
                // childs() is in creation order, so this yields the next replies after the cursor,
                // at most limit of them.
                return Reply.json(childs(parent).stream().filter(c -> c.createdAt > after)
                        .limit(r.qi("limit", 20)).map(c -> commentJson(c, me, false)).collect(Collectors.toList()));
            }
            case "POST comments":
            case "POST comments/child": {
                Comment c = new Comment();
                if (p.endsWith("child")) {
                    // The reply joins the given comment's post; parentId is that comment even when
                    // it is itself a reply.
                    Comment parent = comments.get(id(r, b, "parent_id"));
                    if (parent == null) return Reply.status(404);
                    c.newsId = parent.newsId;
                    c.parentId = parent.id;
                    c.answerId = b.has("answer_id") ? b.get("answer_id").getAsInt() : null;
                    c.answerName = str(b, "answer_name");
                } else if (!posts.containsKey(c.newsId = id(r, b, "news_id"))) return Reply.status(404);
                c.id = ++lastId;
                c.userId = me;
                c.body = str(b, "body");
                c.createdAt = c.updatedAt = now();
                comments.put(c.id, c);
                return Reply.json(map("comment_id", c.id));
            }
            case "POST comments/remove":
            case "POST comments/like":
            case "POST comments/remove_mark": {
                Comment c = comments.get(id(r, b, "comment_id"));
                if (c == null) return Reply.status(404);
                if (p.endsWith("/like")) {
                    // Each call returns a new id, though the set counts the user once.
                    c.likes.add(me);
                    return Reply.json(map("comment_like_id", ++lastId));
                }
                if (p.endsWith("remove_mark")) c.likes.remove(me);
                else if (c.userId != me) return Reply.status(403);
                else {
                    c.deleted = true;
                    c.body = "";
                }
                return Reply.json(map());
            }
        }
        // Checks run in order: 404 for an unknown post, 405 for methods other than GET and PUT,
        // then 403 for an edit by a non-owner.
        if (p.matches("newsline/\\d+")) { // the app's own relative URLs: detail (GET) and edit (PUT)
            Post post = posts.get(Integer.parseInt(p.substring("newsline/".length())));
            if (post == null) return Reply.status(404);
            if (r.method.equals("GET")) return Reply.json(postJson(post, me));
            if (!r.method.equals("PUT")) return Reply.status(405);
            if (post.userId != me) return Reply.status(403);
            // fill() replaces title, body, preview, files and tags wholesale, so an edit must send
            // them all.
            fill(post, b);
            post.updatedAt = now();
            return Reply.json(map("news_id", post.id));
        }
        return Reply.status(404);
    }

    /**
     * p holds the id and name as in the url fileJson builds after /uploads/.
     */
    static Reply download(String p) {
        String[] idAndName = p.split("/", 2);
        Upload u = idAndName[0].matches("\\d+") ? uploads.get(Integer.parseInt(idAndName[0])) : null;
        if (u == null) return Reply.status(404);
        // Only the word thumb changes the answer; any other name after the id serves the file
        // itself.
        boolean thumb = idAndName.length > 1 && idAndName[1].equals("thumb");
        // Thumbnails go out as JPEG; the file's type is guessed from its stored name, with
        // octet-stream when the name tells nothing.
        String type = thumb ? "image/jpeg" : URLConnection.guessContentTypeFromName(u.name);
        return Reply.bytes(thumb ? u.thumb : u.data, type == null ? "application/octet-stream" : type);
    }

    private static Reply upload(Req r) {
        Map<String, Object[]> parts = multipart(r);
        Object[] file = parts.get("file"), thumb = parts.get("thumbnail"), title = parts.get("title"), type = parts.get("type");
        // The file part is required; title falls back to the file name and type to image.
        if (file == null) return Reply.status(422);
        Upload u = new Upload();
        u.id = ++lastId;
        // A part without filename stores the name file.
        u.name = file[0] == null ? "file" : (String) file[0];
        u.data = (byte[]) file[1];
        u.thumb = thumb == null ? null : (byte[]) thumb[1];
        u.title = title == null ? u.name : new String((byte[]) title[1], StandardCharsets.UTF_8);
        u.type = type == null ? "image" : new String((byte[]) type[1], StandardCharsets.UTF_8);
        u.createdAt = now();
        uploads.put(u.id, u);
        return Reply.json(map("file_id", u.id));
    }

    /** Takes the fields of the app's create/edit body (title, body, preview_text, file_ids, preview_file_id, tagnames). */
    private static void fill(Post post, JsonObject b) {
        post.title = str(b, "title");
        post.body = str(b, "body");
        post.previewText = str(b, "preview_text");
        // File and tag lists are rebuilt from scratch on each create or edit.
        post.fileIds.clear();
        // Ids of uploads that do not exist are dropped without error.
        if (b.has("file_ids")) for (JsonElement e : b.getAsJsonArray("file_ids")) if (uploads.containsKey(e.getAsInt())) post.fileIds.add(e.getAsInt());
        // Each listed upload is claimed by this post, which fileJson then reports as news_id.
        for (int id : post.fileIds) uploads.get(id).newsId = post.id;
        JsonElement preview = b.get("preview_file_id");
        // The preview must be a stored upload but need not be in file_ids.
        post.previewFileId = preview == null || preview.isJsonNull() || !uploads.containsKey(preview.getAsInt()) ? null : preview.getAsInt();
        post.tags.clear();
        if (b.has("tagnames")) for (JsonElement e : b.getAsJsonArray("tagnames")) {
            // Example: tagnames #Sport, sport and # store the one tag sport; the lone # becomes
            // empty and is skipped.
            String tag = tagName(e.getAsString());
            if (!tag.isEmpty() && !post.tags.contains(tag)) post.tags.add(tag);
            if (!tag.isEmpty()) tagIds.computeIfAbsent(tag, k -> ++lastId);
        }
    }

    private static Map<String, Object> postJson(Post post, Integer me) {
        // Example: marks {1: true, 2: false, 3: true} give likes 2 and dislikes 1.
        long likes = post.marks.values().stream().filter(like -> like).count();
        // files leaves out the preview file so it is not listed twice; comments counts non-removed
        // comments and replies; my_like is false for a dislike.
        return map("id", post.id, "title", post.title == null ? "" : post.title, "user_id", post.userId,
                "created_at", iso(post.createdAt), "updated_at", iso(post.updatedAt),
                "preview_text", post.previewText,
                "preview_file", post.previewFileId == null ? null : fileJson(uploads.get(post.previewFileId)),
                "files", post.fileIds.stream().filter(id -> !id.equals(post.previewFileId)).map(id -> fileJson(uploads.get(id))).collect(Collectors.toList()),
                "reposts", 0, "likes", likes, "dislikes", post.marks.size() - likes,
                "comments", comments.values().stream().filter(c -> c.newsId == post.id && !c.deleted).count(),
                "body", post.body == null ? "" : post.body,
                "my_like", me != null && Boolean.TRUE.equals(post.marks.get(me)),
                "hashtags", post.tags.stream().map(t -> map("id", tagIds.get(t), "name", t)).collect(Collectors.toList()));
    }

    private static Map<String, Object> fileJson(Upload u) {
        // The url name has characters other than letters, digits, dot, underscore and hyphen
        // turned into _, so my photo.jpg becomes my_photo.jpg; download ignores that name.
        return map("id", u.id, "news_id", u.newsId == null ? 0 : u.newsId, "title", u.title,
                "url", "/uploads/" + u.id + "/" + u.name.replaceAll("[^A-Za-z0-9._-]", "_"),
                "thumbnail_url", u.thumb == null ? null : "/uploads/" + u.id + "/thumb",
                "createdAt", iso(u.createdAt), "updatedAt", iso(u.createdAt), "type", u.type);
    }

    private static Map<String, Object> commentJson(Comment c, Integer me, boolean withChilds) {
        // childs_count counts all replies, removed ones too; only root listings embed the first
        // CHILDS_IN_ROOT, and embedded replies carry childs null.
        List<Comment> childs = childs(c.id);
        return map("id", c.id, "body", c.body, "user_id", c.userId, "news_id", c.newsId,
                "created_at", iso(c.createdAt), "updated_at", iso(c.updatedAt),
                "parent_id", c.parentId, "answer_id", c.answerId, "answer_name", c.answerName,
                "childs_count", childs.size(),
                "childs", withChilds ? childs.stream().limit(CHILDS_IN_ROOT).map(x -> commentJson(x, me, false)).collect(Collectors.toList()) : null,
                "deleted", c.deleted, "likes", c.likes.size(), "my_like", me != null && c.likes.contains(me));
    }

    private static List<Comment> childs(int parentId) {
        // Scans every comment; insertion order makes the list oldest first.
        return comments.values().stream().filter(c -> c.parentId != null && c.parentId == parentId).collect(Collectors.toList());
    }

    /**
     * A null user takes every post; creation times are unique, so the order is total.
     */
    private static List<Post> newestFirst(Integer userId) {
        List<Post> list = posts.values().stream().filter(post -> userId == null || post.userId == userId).collect(Collectors.toList());
        list.sort(Comparator.comparingLong((Post post) -> post.createdAt).reversed());
        return list;
    }

    private static List<Post> page(List<Post> list, Req r) {
        // Example: with 5 posts, offset 4 and default limit give one post; offset 10 is clamped to
        // 5 and gives none.
        int from = Math.min(r.qi("offset", 0), list.size());
        return list.subList(from, Math.min(list.size(), from + r.qi("limit", 20)));
    }

    private static Reply portion(List<Post> list, Req r, Integer me) {
        // count is the total before paging.
        return Reply.json(map("count", list.size(), "news", page(list, r).stream().map(post -> postJson(post, me)).collect(Collectors.toList())));
    }

    private static String tagName(String s) {
        // Trims, drops one leading # and lower-cases, so " #Sport" becomes sport.
        return s.trim().replaceFirst("^#", "").toLowerCase(Locale.ROOT);
    }

    /** An id from the JSON body, or from the query if the body has none. */
    private static int id(Req r, JsonObject b, String key) {
        return b.has(key) ? b.get(key).getAsInt() : r.qi(key, -1);
    }

    /** Strictly increasing, so cursors by time never tie. */
    private static long now() {
        // Example: two calls in the same millisecond 1000 return 1000 and 1001.
        return lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
    }

    private static long parseIso(String s) {
        try {
            return BackendServer.isoFormat().parse(s).getTime();
        } catch (ParseException e) {
            // An unparseable start_date surfaces as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /** Parts of a multipart/form-data body by name: {file name or null, bytes}. */
    private static Map<String, Object[]> multipart(Req r) {
        Map<String, Object[]> parts = new HashMap<>();
        // The boundary may be quoted; without one the body yields no parts.
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.header("Content-Type"));
        if (!boundary.find()) return parts;
        // Later delimiters start with the CRLF that ends the previous part, so part contents end
        // without it.
        byte[] body = r.body, delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // The opening delimiter has no leading CRLF, so it is searched without those two bytes;
        // pos then points just past it.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) + delimiter.length - 2;
        // After a delimiter, -- marks the closing one; anything else begins the next part.
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = indexOf(body, delimiter, headersEnd + 4);
            // A part lacking a blank line after its headers, or a following delimiter, ends
            // parsing with the parts found so far.
            if (headersEnd < 0 || end < 0) break;
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            // The [; ] before name keeps filename= from matching as a name.
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            // Parts without a name are skipped; a repeated name keeps the last part.
            if (name.find()) parts.put(name.group(1), new Object[]{file.find() ? file.group(1) : null, Arrays.copyOfRange(body, headersEnd + 4, end)});
            pos = end + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
