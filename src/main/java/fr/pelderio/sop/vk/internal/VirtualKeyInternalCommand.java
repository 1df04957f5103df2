package fr.pelderio.sop.vk.internal;

/**
 * Lock/Unlock commands
 *
 */
public enum VirtualKeyInternalCommand {
    LOCK,
    UNLOCK,
    UNLOCK_NO_START_ENGINE,
    AUTHORIZE_START_ENGINE,
    TRUNK,
    LIGHT,
    RESUME,
    PAUSE,
    CLOSE_RENTAL;

    private VirtualKeyInternalCommand() {
    }

    /**
     * Converts an integer to a virtual key command
     * @param value to convert
     * @return the converted value as Virtual Key Command
     */
    public static VirtualKeyInternalCommand fromInt(int value) {
        // The mapping is by declaration order: 0 is LOCK and 8 is CLOSE_RENTAL. Reordering or
        // inserting constants changes which command an integer means. Out-of-range values give
        // null.
        VirtualKeyInternalCommand ret = null;
        VirtualKeyInternalCommand[] commands = VirtualKeyInternalCommand.values();
        if ((0 <= value) && (value < commands.length)) {
            ret = commands[value];
        }
        return ret;
    }
}
