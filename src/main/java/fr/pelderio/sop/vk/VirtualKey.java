package fr.pelderio.sop.vk;

import fr.pelderio.sop.vk.internal.VirtualKeyInternalCommand;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Immutable description of one virtual key and the commands it allows. Instances come from
 * Builder, which fills defaults and merges command flags into one int.
 */
public final class VirtualKey {
    private static final String NAME_DEFAULT = "<unknown>";

    public static final long INVALID_VIRTUAL_KEY_ID = -1;
    public static final int IDENTITY_KEY_SIZE = 16;
    public static final int TOKEN_MAX_SIZE = 2048;


    private final long id;
    private final int rev;
    private final String name;
    private final String description;
    private final String token;
    private final String jti;
    private final String carId;
    private final String rightId;
    private final long nbf;
    private final long exp;
    private final long endRight;
    private final String carPublicKeyJwk;
    private final int userKeyId;
    private final long identityKeyStartTime;
    private final int identityKeyPeriod;
    private final byte[] identityKeys;
    private final byte[] identityKeyFirst;
    private final String logToken;
    private final int flags;


    public VirtualKey(long id, int rev, String name, String desc, String token,
               String jti, String carId, String rightId, long nbf, long exp, long endRight, String carPublicKeyJwk,
               int userKeyId, long identityKeyStartTime, int identityKeyPeriod, byte[] identityKeys, byte[] identityKeyFirst,
               String logToken, int flags) {
        this.id = id;
        this.rev = rev;
        this.name = name;
        this.description = desc;
        this.token = token;
        this.jti = jti;
        this.carId = carId;
        this.rightId = rightId;
        this.nbf = nbf;
        this.exp = exp;
        this.endRight = endRight;
        this.carPublicKeyJwk = carPublicKeyJwk;
        this.userKeyId = userKeyId;
        this.identityKeyStartTime = identityKeyStartTime;
        this.identityKeyPeriod = identityKeyPeriod;
        this.identityKeys = identityKeys;
        this.identityKeyFirst = identityKeyFirst;
        this.logToken = logToken;
        this.flags = flags;
    }

    /**
     * Command that virtual key can send to his associate car
     */

    public enum Command {
        /**
         * Each command owns a bit in the upper 16 bits of the flags word; parseFlags and isFlagSet
         * test against these values.
         */
        LOCK(VirtualKeyInternalCommand.LOCK, 0x00010000),
        UNLOCK(VirtualKeyInternalCommand.UNLOCK, 0x00020000),
        TRUNK(VirtualKeyInternalCommand.TRUNK, 0x00040000),
        LIGHT(VirtualKeyInternalCommand.LIGHT, 0x00080000),
        CLOSE_RENTAL(VirtualKeyInternalCommand.CLOSE_RENTAL, 0x00100000),
        UNLOCK_NO_START_ENGINE(VirtualKeyInternalCommand.UNLOCK_NO_START_ENGINE, 0x00200000),
        AUTHORIZE_START_ENGINE(VirtualKeyInternalCommand.AUTHORIZE_START_ENGINE, 0x00400000);

        private final VirtualKeyInternalCommand internalCommand;
        private final int flag;

        /**
         * Linear scan over the declared commands. Returns null when no command maps to eCommand,
         * including when eCommand is null, so callers must handle null.
         */
        static Command fromInternalCommand(VirtualKeyInternalCommand eCommand) {
            for (Command candidate : Command.values()) {
                if (candidate.internalCommand.equals(eCommand)) {
                    return candidate;
                }
            }
            return null;
        }

        /**
         * Returns every command whose flag bit is set, in declaration order. For example, flags
         * 0x00030000 gives {LOCK, UNLOCK}. Bits outside the command flags are ignored, and 0 gives
         * an empty array.
         */
        static Command[] parseFlags(int flags) {
            ArrayList<Command> commands = new ArrayList<>();
            int count = 0;
            for (Command candidate : Command.values()) {
                if ((flags & candidate.flag) != 0) {
                    commands.add(candidate);
                    count++;
                }
            }
            return (commands.toArray(new Command[count]));
        }

        Command(VirtualKeyInternalCommand internalCommand, int flag) {
            this.internalCommand = internalCommand;
            this.flag = flag;
        }

        VirtualKeyInternalCommand toInternalCommand() {
            return this.internalCommand;
        }
    }


    /**
     * Returns the Virtual Key ID
     *
     * @return the Virtual Key identifier
     */
    public long getId() {
        return id;
    }

    public int getRev() {
        return rev;
    }

    /**
     * @return the Virtual Key name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the Virtual Key description
     */
    public String getDescription() {
        return description;
    }

    public long getIdentityKeyStartTime() {
        return identityKeyStartTime;
    }

    public int getIdentityKeyPeriod() {
        return identityKeyPeriod;
    }

    public byte[] getIdentityKeys() {
        return identityKeys;
    }

    public byte[] getIdentityKeyFirst() {
        return identityKeyFirst;
    }

    /**
     * Byte offset of the identity key at position order in the packed identityKeys array. For
     * example, order 2 gives 2 * 16 = 32, which is valid only when at least three keys (48 bytes)
     * are stored; otherwise the result is -1.
     */
    public int getIdentityKeyOffsetByOrder(int order) {
        int offset = order * VirtualKey.IDENTITY_KEY_SIZE;
        if (offset >= identityKeys.length) {
            offset = -1;
        }
        return (offset);
    }

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }

    public String getLogToken() {
        return logToken;
    }

    /**
     * @return the JWT ID (jti) of the virtual key
     */
    public String getJti() {
        return jti;
    }

    /**
     * @return the target car ID
     */
    public String getCarId() {
        return carId;
    }

    public String getRightId() {
        return rightId;
    }

    public long getExp() {
        return exp;
    }

    public long getNbf() {
        return nbf;
    }

    public long getEndRight() {
        return endRight;
    }

    public int getUserKeyId() {
        return userKeyId;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Decoded on every call from flags, which build() already combined from setFlags and
     * addSupportedCommand.
     */
    public Command[] getSupportedCommand() {
        return (Command.parseFlags(flags));
    }


    public String getCarPublicKeyJwk() {
        return carPublicKeyJwk;

    }

    /**
     * True only when every bit of flag is set, so a multi-bit mask needs all of its bits. A mask
     * of 0 always returns true.
     */
    public boolean isFlagSet(int flag) {
        return (((this.flags & flag) == flag));
    }


    /**
     * Build a new {@link VirtualKey}
     */
    public final static class Builder {
        private int mRev;
        private String mName;
        private String mDesc;
        private String mToken;
        private String mLogToken;
        private String mJti;
        private String mCarId;
        private String mRightId;
        private long mNbf;
        private long mExp;
        private long mEndRight;
        private String mCarPublicKeyJwk;
        private int mUserKeyId;
        private int mFlags;
        private long mIdentityKeyStartTime;
        private int mIdentityKeyPeriod;
        private final ArrayList<byte[]> mIdentityKeys;
        private byte[] mIdentityKeyFirst;
        private final ArrayList<Command> mSupportedCmd;

        public Builder() {
            mRev = 0;
            // -1 means "not set". The setters reject negative values, so -1 can only come from
            // here, and build() relies on that to apply defaults.
            mNbf = -1;
            mExp = -1;
            mEndRight = -1;
            mIdentityKeys = new ArrayList<byte[]>();
            mSupportedCmd = new ArrayList<Command>();
        }


        /**
         * Set the VK optional revision number
         *
         * @return this builder
         */
        public Builder setRev(int rev) {
            mRev = rev;
            return this;
        }

        /**
         * Set the VK  optional name
         * <p>
         * When constructing the {@link VirtualKey}, this name will be filed with the "&lt;unknown&gt;"
         * string if not filed by application.
         *
         * @return this builder
         */
        public Builder setName(String name) {
            mName = name;
            return this;
        }

        /**
         * Set the VK optional description
         *
         * @param description the VK description
         * @return this builder
         */
        public Builder setDescription(String description) {
            mDesc = description;
            return this;
        }

        /**
         * Commands are only collected here; their flag bits are ORed into the flags at build()
         * time.
         */
        public Builder addSupportedCommand(Command command) {
            mSupportedCmd.add(command);
            return this;
        }

        /**
         * Set the VK token
         *
         * @param token the token
         * @return this builder
         */
        public Builder setToken(String token) {
            mToken = token;
            return this;
        }

        public Builder setLogToken(String token) {
            mLogToken = token;
            return this;
        }

        /**
         * Set the VK jti (JWT ID)
         *
         * @param jti the jti
         * @return this builder
         */
        public Builder setJti(String jti) {
            mJti = jti;
            return this;
        }

        /**
         * Set the VK expiration date
         *
         * @param exp UTC in seconds
         * @return this builder
         */
        public Builder setExp(long exp) {
            // Rejecting negatives keeps -1 reserved as the "not set" marker that build() tests.
            if (exp < 0) {
                throw new IllegalArgumentException("Exp must be a positive number");
            }
            mExp = exp;
            return this;
        }

        /**
         * Set the VK "not before" date
         *
         * @param nbf UTC in seconds
         * @return this builder
         */
        public Builder setNbf(long nbf) {
            if (nbf < 0) {
                throw new IllegalArgumentException("Exp must be a positive number");
            }
            mNbf = nbf;
            return this;
        }

        /**
         * Set the VK "end of right" date
         *
         * @param endRight UTC in seconds
         * @return this builder
         */
        public Builder setEndRight(long endRight) {
            if (endRight < 0) {
                throw new IllegalArgumentException("EndRight must be a positive number");
            }

            mEndRight = endRight;
            return this;
        }

        /**
         * Set the VK car id
         * <p>
         * This parameter is optional. When <i>carId</i> is not set, the car ID defaults to the jti.
         *
         * @param carId the car identifier
         * @return this builder
         */
        public Builder setCarId(String carId) {
            mCarId = carId;
            return this;
        }

        /**
         * Set the VK right id
         *
         * @param rightId the right identifier
         * @return this builder
         */
        public Builder setRightId(String rightId) {
            mRightId = rightId;
            return this;
        }

        /**
         * Set the VK identity key refresh scheme parameters
         *
         * @param startTime identity key period start time
         * @param period    identity key period
         * @return this builder
         */
        public Builder setIdentityKeyRefreshTime(long startTime, int period) {
            this.mIdentityKeyStartTime = startTime;
            this.mIdentityKeyPeriod = period;
            return this;
        }

        /**
         * Add an IdentityKey to the VK
         *
         * @param identityKey IdentityKey
         * @return this builder
         */
        public Builder addIdentityKey(byte[] identityKey) {
            // Every key must be exactly 16 bytes so keys can be packed end to end and located by
            // order * IDENTITY_KEY_SIZE.
            if (identityKey.length != IDENTITY_KEY_SIZE) {
                throw new IllegalArgumentException("Illegal IdentityKey size (expected " + IDENTITY_KEY_SIZE + " bytes )");
            }
            mIdentityKeys.add(identityKey);
            return this;
        }

        public Builder setIdentityKeyFirst(byte[] identityKeyFirst) {
            if (identityKeyFirst.length != IDENTITY_KEY_SIZE) {
                throw new IllegalArgumentException("Illegal IdentityKey size (expected " + IDENTITY_KEY_SIZE + " bytes )");
            }
            mIdentityKeyFirst = identityKeyFirst;
            return this;
        }

        public Builder setCarPublicKey(String carPublicKey) {
            this.mCarPublicKeyJwk = carPublicKey;
            return this;
        }

        public Builder setUserKeyId(int userKeyId) {
            this.mUserKeyId = userKeyId;
            return this;
        }

        /**
         * ORs into the current value, so repeated calls accumulate bits and no call can clear a
         * bit already set.
         */
        public Builder setFlags(int flags) {
            mFlags |= flags;
            return this;
        }

        /**
         * Construct new VK object out of the previous parameters
         *
         * @return a new VK object
         */
        public VirtualKey build() {
            // Token is the only mandatory field; every other missing value gets a default below.
            if (mToken == null) {
                throw new IllegalStateException("Token is mandatory");
            }
            // Defaults must be applied before the endRight fallback, otherwise an unset exp would
            // still be -1 when it is copied into endRight.
            if (mCarId == null || mJti == null || mExp < 0 || mNbf < 0) {
                defaultValue();
            }
            // An unset end of right falls back to exp, which by this point is 0 or later.
            if (mEndRight < 0) {
                mEndRight = mExp;
            }
            // The id is the String hash of the jti, so its range is that of an int. Two keys with
            // equal jti get the same id.
            long vkId = mJti.hashCode();
            for (Command cmdSupported : mSupportedCmd) {
                mFlags |= cmdSupported.flag;
            }
            return new VirtualKey(vkId, mRev, mName != null ? mName : NAME_DEFAULT, mDesc, mToken,
                    mJti, mCarId, mRightId, mNbf, mExp, mEndRight, mCarPublicKeyJwk, mUserKeyId, mIdentityKeyStartTime, mIdentityKeyPeriod,
                    getIdentityKeysArray(), mIdentityKeyFirst, mLogToken, mFlags);
        }

        private byte[] getIdentityKeysArray() {
            // Sized to exactly keys * 16 bytes, for example 3 keys gives 48 bytes. Every key was
            // checked to be 16 bytes, so the buffer fills exactly. With no keys the result is an
            // empty array. Keys are copied in the order they were added.
            ByteBuffer byteBuffer = ByteBuffer.allocate(mIdentityKeys.size() * IDENTITY_KEY_SIZE);
            for (byte[] idenK : mIdentityKeys) {
                byteBuffer.put(idenK);
            }
            return byteBuffer.array();
        }

        /**
         * Only fields still unset are replaced. The car id is defaulted after the jti, so a
         * missing car id takes the jti, which may itself have just been generated.
         */
        private void defaultValue() {
            if (mJti == null) {
                // Generated jti is the decimal string of the current monotonic clock in
                // nanoseconds.
                mJti = String.valueOf(System.nanoTime());
            }
            if (mCarId == null) {
                mCarId = mJti;
            }
            // Unset nbf and exp become 0, not the current time.
            if (mNbf == -1) {
                mNbf = 0;
            }
            if (mExp == -1) {
                mExp = 0;
            }
        }
    }


}
