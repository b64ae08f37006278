// Stand-in for QuickBlox's LogLevel.
package com.quickblox.core;

public enum LogLevel {
    DEBUG
}
