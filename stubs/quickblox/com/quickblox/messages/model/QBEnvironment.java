// Stand-in for QuickBlox's push environments.
package com.quickblox.messages.model;

public enum QBEnvironment { DEVELOPMENT, PRODUCTION }
