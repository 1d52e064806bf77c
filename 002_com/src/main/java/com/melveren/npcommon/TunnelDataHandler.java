/*
 * Raw data payload bound to a tunnel id, which it writes into a Header when sending and takes back
 * from the Header when parsing.
 */
package com.melveren.npcommon;

public class TunnelDataHandler extends RawDataHandler {

    private int id;

    public TunnelDataHandler(int id, byte b[]) throws NPException {
        super(b);
        // Accepts 0 to 254; 255 is refused as well as negatives.
        if (id < 0 || id >= 255) {
            throw new NPException("tunnelId not in range");
        }
        this.id = id;
    }

    @Override
    public int getTunnelId() {
        return id;
    }

    @Override
    public void updateHeader(Header header) {
        header.setTunnelId(getTunnelId());
    }

    @Override
    public void fromByteArray(Header header, byte b[]) throws NPException {
        super.fromByteArray(header, b);
        this.id = header.getTunnelId();
    }

    @Override
    public StringBuffer dump(StringBuffer s) {
        // Produces text such as TunnelData{id=7,...} with the superclass dump in place of the
        // dots.
        s.append("TunnelData{id=");
        s.append(this.id);
        s.append(',');
        super.dump(s);
        s.append('}');
        return s;
    }

    @Override
    public String toString() {
        return dump(new StringBuffer()).toString();
    }
}
