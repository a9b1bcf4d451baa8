/*
 * Holds one room as a proto-style message: a room key, a revision, an info sub-message, pinned,
 * starred, muted and archived flags, and a repeated list of member entries. Field presence is
 * tracked in one bit field. The member list starts as a list that is not mutable and is copied
 * into a mutable one before its first write. Changes go through the nested builder, and
 * dynamicMethod serves a new instance, a builder, message info, the default instance and a lazily
 * created parser.
 */
package app.messenger;

import java.util.List;

public final class RoomRecord extends
        ProtoMessage<RoomRecord, RoomRecord.Builder> implements
        ProtoMessageOrBuilder {
    private static volatile ProtoParser<RoomRecord> PARSER;
    private static final RoomRecord DEFAULT_INSTANCE = new RoomRecord();

    /**
     * Presence bits are 0x1 for info, 0x2 for room key, 0x8 for revision and 0x40 for pinned;
     * setRoomKey is the only method here that sets one.
     */
    private int bitField0_;
    private int revision_;
    private boolean pinned_;
    private DetailInfo info_;
    private boolean starred_;
    private boolean muted_;
    private boolean archived_;
    private String roomKey_ = "";
    /**
     * Repeated members: reads go straight to this list, and setMember swaps in a mutable copy when
     * the list is not mutable.
     */
    private ValueHolder<MemberEntry> members_ = ProtoMessage.emptyProtobufList();

    static {
        ProtoMessage.registerDefaultInstance(RoomRecord.class, DEFAULT_INSTANCE);
    }

    private RoomRecord() {
    }

    private void setRoomKey(
            String value) {
        // getClass throws NullPointerException on null, rejecting the value before the field and
        // bit 0x2 are written.
        value.getClass();

        roomKey_ = value;
        bitField0_ |= 0x00000002;
    }

    /**
     * Builders come from the default instance's createBuilder, cast to this class's Builder.
     */
    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public MemberEntry getMember(int index) {
        return members_.get(index);
    }

    public boolean getStarred() {
        return starred_;
    }

    public int getMemberCount() {
        return members_.size();
    }

    public boolean hasInfo() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    public DetailInfo getInfo() {
        // An unset info reads as the default instance rather than null; hasInfo tells the two
        // cases apart.
        return info_ == null ? DetailInfo.getDefaultInstance() : info_;
    }

    public String getRoomKey() {
        return roomKey_;
    }

    public boolean hasRevision() {
        return ((bitField0_ & 0x00000008) != 0);
    }

    public boolean hasPinned() {
        return ((bitField0_ & 0x00000040) != 0);
    }

    public int getRevision() {
        return revision_;
    }

    /**
     * Returns the live list itself, so any change made to it shows in this message.
     */
    public List<MemberEntry> getMembers() {
        return members_;
    }

    public boolean getArchived() {
        return archived_;
    }

    public boolean getMuted() {
        return muted_;
    }

    private void setMember(
            int index, MemberEntry value) {
        value.getClass();
        // The first write copies the list into a mutable one, and later writes reuse that copy.
        // set replaces the element at an existing index and never grows the list.
        if (!members_.isMutable()) {
            members_ = ProtoMessage.mutableCopy(members_);
        }
        members_.set(index, value);
    }

    @Override
    protected final Object dynamicMethod(
            int method,
            Object arg0, Object arg1) {
        // Method codes start at 1 and are mapped through ProtoMethodSwitch.INDEX; case 3 lists
        // MemberEntry.class so the repeated member field knows its element type.
        switch (ProtoMethodSwitch.INDEX[method - 1]) {
            case 1:
                return new RoomRecord();
            case 2:
                return new Builder();
            case 3: {
                Object[] objects = new Object[] {"", "", "", "", MemberEntry.class, "", "", "", "", ""};
                return ProtoMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            }
            case 4:
                return DEFAULT_INSTANCE;
            case 5: {
                // Double-checked locking on the volatile field: once a parser exists it is
                // returned without taking the class lock.
                ProtoParser<RoomRecord> parser = PARSER;
                if (parser == null) {
                    synchronized (RoomRecord.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new ProtoMessage.DefaultParser<RoomRecord>(
                                            DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case 6:
                return (byte) 1;
            case 7:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class Builder extends
            ProtoMessage.Builder<
                    RoomRecord, Builder> implements
            ProtoMessageOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        public String getRoomKey() {
            return instance.getRoomKey();
        }

        public Builder setRoomKey(
                String value) {
            // Once the builder has been built, copyOnWriteInternal runs and the built flag is
            // cleared before the room key is written.
            if (isBuilt) {
                copyOnWriteInternal();
                isBuilt = false;
            }
            instance.setRoomKey(value);
            return this;
        }

        public int getMemberCount() {
            return instance.getMemberCount();
        }

        public MemberEntry getMember(int index) {
            return instance.getMember(index);
        }

        public Builder setMember(
                int index, MemberEntry value) {
            // Follows the same copy-on-write step as setRoomKey before replacing the member at the
            // given index.
            if (isBuilt) {
                copyOnWriteInternal();
                isBuilt = false;
            }
            instance.setMember(index, value);
            return this;
        }
    }
}
