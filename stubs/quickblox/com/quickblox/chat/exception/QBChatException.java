// Stand-in for QuickBlox's QBChatException.
package com.quickblox.chat.exception;

public class QBChatException extends Exception {
}
