// Stand-in for QuickBlox's MongoDBObjectId: a 24-hex-digit id, seconds then a counter, unique in this JVM.
package com.quickblox.chat.utils;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class MongoDBObjectId {
    private static final AtomicLong counter = new AtomicLong(new Random().nextInt() & 0xffffff);
    private final String hex;

    private MongoDBObjectId(String hex) {
        this.hex = hex;
    }

    public static MongoDBObjectId get() {
        return new MongoDBObjectId(String.format("%08x%016x", System.currentTimeMillis() / 1000, counter.incrementAndGet()));
    }

    @Override
    public String toString() {
        return hex;
    }
}
