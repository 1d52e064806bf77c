package com.pelvaro.vpn.stackdriver;

import com.pelvaro.vpn.commands.DataPacket;

/**
 * One layer of a connection stack. Received data is consumed here and handed to gConsumer (the
 * layer above); data to send is written here and handed to gWriteStream (the layer below). Until
 * attached, both point at a layer that drops what it gets, so the ends of a chain need no checks.
 */
public abstract class ProtocolDriver {
    private static final ProtocolDriver END = new ProtocolDriver(false) {
        @Override
        public void consumeData(DataPacket data) {
        }

        @Override
        public void writeData(DataPacket data) {
        }
    };

    protected ProtocolDriver gConsumer = END;
    protected ProtocolDriver gWriteStream = END;
    protected volatile boolean enabled;
    protected volatile boolean consuming = true;
    protected volatile boolean writing = true;
    private int protocolClass;

    public ProtocolDriver(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void consumeData(DataPacket data) throws Exception;

    public abstract void writeData(DataPacket data) throws Exception;

    /**
     * The layer below has stopped delivering data.
     */
    public void endConsuming(int level, Throwable cause) {
        consuming = false;
    }

    /**
     * The layer above has stopped writing.
     */
    public void endWriting(Throwable cause) {
        writing = false;
    }

    public void setDataConsumer(ProtocolDriver consumer) {
        gConsumer = consumer != null ? consumer : END;
    }

    public void setWriteStream(ProtocolDriver writeStream) {
        gWriteStream = writeStream != null ? writeStream : END;
    }

    public void setProtocolClass(int protocolClass) {
        this.protocolClass = protocolClass;
    }

    public int getProtocolClass() {
        return protocolClass;
    }

    public void initialize() {
        consuming = true;
        writing = true;
    }
}
