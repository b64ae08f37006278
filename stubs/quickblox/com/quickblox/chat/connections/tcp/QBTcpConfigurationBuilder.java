// Stand-in for QuickBlox's QBTcpConfigurationBuilder: settings of a network connection, which the in-process chat
// service does not have.
package com.quickblox.chat.connections.tcp;

public class QBTcpConfigurationBuilder {
    public QBTcpConfigurationBuilder setKeepAlive(boolean keepAlive) {
        return this;
    }

    public QBTcpConfigurationBuilder setSocketTimeout(int timeout) {
        return this;
    }

    public QBTcpConfigurationBuilder setAutojoinEnabled(boolean autojoin) {
        return this;
    }
}
