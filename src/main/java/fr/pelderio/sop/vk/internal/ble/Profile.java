package fr.pelderio.sop.vk.internal.ble;

/**
 * A GATT service profile run over a connected {@link BleAdapter}.
 */
public abstract class Profile {
    /**
     * Stops the profile; the connection itself is left to its owner.
     */
    public abstract void close();
}
