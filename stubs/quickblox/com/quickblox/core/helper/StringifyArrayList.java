// Stand-in for QuickBlox's StringifyArrayList: a list that prints as comma-separated items (user tags, ids).
package com.quickblox.core.helper;

import java.util.ArrayList;
import java.util.Collections;

public class StringifyArrayList<E> extends ArrayList<E> {
    @SafeVarargs
    public final void add(E... items) {
        Collections.addAll(this, items);
    }

    public String getItemsAsString() {
        StringBuilder out = new StringBuilder();
        for (E item : this) out.append(out.length() == 0 ? "" : ",").append(item);
        return out.toString();
    }
}
