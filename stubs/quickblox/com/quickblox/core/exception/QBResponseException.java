// Stand-in for QuickBlox's QBResponseException: a failed request to the in-process chat service.
package com.quickblox.core.exception;

public class QBResponseException extends Exception {
    public QBResponseException(String message) {
        super(message);
    }
}
