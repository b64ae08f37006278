// Stand-in for QuickBlox's CollectionsUtil.
package com.quickblox.core.helper;

import java.util.Collection;

public class CollectionsUtil {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
