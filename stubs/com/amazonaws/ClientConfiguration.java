// Stand-in for the AWS client settings (Amazon Web Services): the connect and read timeouts the upload uses.
package com.amazonaws;

public class ClientConfiguration {
    private int mConnectionTimeout;
    private int mSocketTimeout;

    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        mSocketTimeout = socketTimeout;
    }

    public int getSocketTimeout() {
        return mSocketTimeout;
    }
}
