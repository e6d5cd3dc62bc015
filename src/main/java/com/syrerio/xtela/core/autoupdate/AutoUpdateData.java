package com.syrerio.xtela.core.autoupdate;

import java.io.Serializable;

/**
 * A jar offered by the auto update service with the SHA digest of its data.
 */
public class AutoUpdateData implements Serializable {

    private byte[] jarData;
    private byte[] digest;

    public AutoUpdateData(byte[] jarData, byte[] digest) {
        this.jarData = jarData;
        this.digest = digest;
    }

    public byte[] getJarData() {
        return jarData;
    }

    public byte[] getDigest() {
        return digest;
    }
}
