package com.galbedex.rcsdk.comm;

import com.galbedex.rcsdk.common.error.SkyException;

/**
 * What a CommManager tells each listener of a key. Declared in Java so that overrides may take the
 * exception and the data as nullable or not.
 */
public interface CommListener {
    void onConnectSuccess();

    void onConnectFail(SkyException e);

    void onDisconnect();

    void onReadData(byte[] data);
}
