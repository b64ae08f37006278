// Stand-in for QuickBlox's QBEntityCallback: the result or the error of a request.
package com.quickblox.core;

import android.os.Bundle;
import com.quickblox.core.exception.QBResponseException;

public interface QBEntityCallback<T> {
    void onSuccess(T result, Bundle params);

    void onError(QBResponseException e);
}
