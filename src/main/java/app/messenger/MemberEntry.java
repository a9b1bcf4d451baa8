/*
 * Holds one member entry as a proto-style message with optional meta and detail sub-messages, a
 * flag and a text field. Each field's presence is tracked as one bit in a shared bit field.
 * Getters for absent sub-messages fall back to their types' default instances. The nested builder
 * writes into the instance it wraps, and dynamicMethod answers the framework's requests for a new
 * instance, a builder, message info, the default instance and a lazily created parser.
 */
package app.messenger;

public final class MemberEntry extends
        ProtoMessage<MemberEntry, MemberEntry.Builder> implements
        ProtoMessageOrBuilder {
    private static volatile ProtoParser<MemberEntry> PARSER;
    private static final MemberEntry DEFAULT_INSTANCE = new MemberEntry();

    /**
     * Presence bits are 0x1 for flagged, 0x2 for detail, 0x4 for meta and 0x8 for text; the has
     * methods test these bits, and setText is the only method here that sets one.
     */
    private int bitField0_;
    private MetaInfo meta_;
    private DetailInfo detail_;
    private boolean flagged_;
    private String text_ = "";

    static {
        ProtoMessage.registerDefaultInstance(MemberEntry.class, DEFAULT_INSTANCE);
    }

    private MemberEntry() {
    }

    public static MemberEntry getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private void setText(
            String value) {
        // Calling getClass on a null value throws NullPointerException, so null text is rejected
        // before either the presence bit or the field changes.
        value.getClass();
        bitField0_ |= 0x00000008;
        text_ = value;
    }

    public boolean hasMeta() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    public boolean hasFlagged() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    public String getText() {
        return text_;
    }

    public boolean hasDetail() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    public boolean getFlagged() {
        return flagged_;
    }

    public MetaInfo getMeta() {
        // An unset meta reads as the default instance rather than null, so callers should use
        // hasMeta to tell absent from empty.
        return meta_ == null ? MetaInfo.getDefaultInstance() : meta_;
    }

    public DetailInfo getDetail() {
        return detail_ == null ? DetailInfo.getDefaultInstance() : detail_;
    }

    @Override
    protected final Object dynamicMethod(
            int method,
            Object arg0, Object arg1) {
        // The method code is mapped through ProtoMethodSwitch.INDEX after subtracting one, so
        // codes start at 1; any index outside cases 1 to 7 throws UnsupportedOperationException.
        switch (ProtoMethodSwitch.INDEX[method - 1]) {
            case 1:
                return new MemberEntry();
            case 2:
                return new Builder();
            case 3: {
                Object[] objects = new Object[] {"", "", "", "", ""};
                return ProtoMessage.newMessageInfo(DEFAULT_INSTANCE, "", objects);
            }
            case 4:
                return DEFAULT_INSTANCE;
            case 5: {
                // Double-checked locking: the volatile field is read once without the lock and
                // again under the class lock, so only one parser is created even when threads
                // race.
                ProtoParser<MemberEntry> parser = PARSER;
                if (parser == null) {
                    synchronized (MemberEntry.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new ProtoMessage.DefaultParser<MemberEntry>(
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
                    MemberEntry, Builder> implements
            ProtoMessageOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }

        public Builder setText(
                String value) {
            // Once the builder has been built, copyOnWriteInternal runs and the built flag is
            // cleared before the write, so the copy step happens at most once per build.
            if (isBuilt) {
                copyOnWriteInternal();
                isBuilt = false;
            }
            instance.setText(value);
            return this;
        }
    }
}
