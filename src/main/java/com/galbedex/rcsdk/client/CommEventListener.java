package com.galbedex.rcsdk.client;

import com.galbedex.rcsdk.common.error.SkyException;

/**
 * Events of one CommClient. args tell where read data came from (for UDP the sender's ip and port,
 * for USB the stream and device name); null when the link has one source.
 */
public interface CommEventListener {
    void onConnectSuccess();

    void onConnectFail(SkyException e);

    void onDisconnect();

    void onReadData(String[] args, byte[] data);
}
