package fr.pelderio.sop.vk.internal;

import android.util.Pair;

import fr.pelderio.sop.vk.VirtualKey;

/**
 * The secure session of one virtual key with its car: advertisement codes, provisioning, and the
 * counted, MAC-protected commands and responses.
 */
public interface VirtualKeySession {
    VirtualKey getVirtualKey();

    byte[] getExpectedAdvertisement(int seq);

    Pair<byte[], byte[]> getExpectedAdvertisements(Pair<Integer, Integer> candidateSeqs);

    boolean isAdvertisement(byte[] advertisement, Pair<Integer, Integer> candidateSeqs);

    boolean processResponseToken(byte[] result, int headerOffset, int headerLen, int signLen);

    byte[] generateCmd(byte id);

    byte[] generateCmd(byte id, byte[] param);

    boolean authenticateRsp(byte[] rsp);

    String getPin();

    boolean isProvisioned();

    void setProvisionFlag(boolean isProvisioned);

    boolean isBtAddress(String address);

    String setBtAddress(String address);

    String getBtAddress();

    void delete();
}
