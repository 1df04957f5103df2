/*
 * Declares the data-access operations for two tables: virtual keys, looked up by id, token or
 * right id, and per-key session data read by key id. VirtualKeyDb hands out an instance through
 * virtualKeyDao().
 */
package fr.pelderio.sop.vk.internal.database;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.internal.VirtualKeySessionSw;

public interface VirtualKeyDao {
    void insert(VirtualKey vk);

    void delete(VirtualKey vk);

    void deleteVirtualKey(long vkId);

    fr.pelderio.sop.vk.VirtualKey[] loadAllActiveVirtualKey();

    fr.pelderio.sop.vk.VirtualKey[] getAllVirtualKeyForRight(String rightId);

    fr.pelderio.sop.vk.VirtualKey getVirtualKey(String token);

    fr.pelderio.sop.vk.VirtualKey getVirtualKey(long vkId);

    /**
     * Session rows use vkId as their primary key, so each virtual key id has at most one session
     * row.
     */
    void insert(VirtualKeySessionSw.SessionData data);

    void update(VirtualKeySessionSw.SessionData data);

    VirtualKeySessionSw.SessionData getVirtualKeySessionData(long vkId);

    void delete(VirtualKeySessionSw.SessionData data);
}
