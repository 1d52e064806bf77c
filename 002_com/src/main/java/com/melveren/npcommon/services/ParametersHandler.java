/*
 * Carries a string-to-string map as a 4-byte count followed by a key string and a value string per
 * entry. toByteArray writes the entries in the map's iteration order, and fromByteArray fills the
 * map back. A handler with no map encodes as four zero bytes.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ParametersHandler extends ServiceDataHandler {
    /**
     * Left null by the no-argument constructor until setMap or fromByteArray supplies one.
     */
    private Map<String, String> map;

    public ParametersHandler() {
        super(ServicesEnumeration.PARAMETERS);
    }

    public ParametersHandler(Map<String, String> map) {
        super(ServicesEnumeration.PARAMETERS);
        // Stores the caller's map itself, so later changes appear in the next encoding.
        this.map = map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }

    @Override
    public byte[] toByteArray()
            throws NPException {
        if (map == null) {
            byte array[] = {
                0, 0, 0, 0
            };

            return array;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        int itemsNum = map.size();
        Serializer.writeInt4(baos, itemsNum);

        Set<Entry<String, String>> entrys = map.entrySet();
        Iterator<Entry<String, String>> iterator = entrys.iterator();
        while (iterator.hasNext()) {
            Entry<String, String> nextEntry = iterator.next();
            Object key = nextEntry.getKey();
            Object value = nextEntry.getValue();
            String keyString = key.toString();
            String valueString = value.toString();
            Serializer.writeString(baos, keyString);
            Serializer.writeString(baos, valueString);
        }

        return baos.toByteArray();
    }


    public Map<String, String> getMap() {
        return map;
    }


    @Override
    public void fromByteArray(Header hdr, byte data[])
            throws NPException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);

        int parametersAmount = Serializer.readInt4(bais);
        if (parametersAmount < 0) {
            // A negative count aborts before any map is created or cleared.
            throw new NPException();
        }

        if (map == null) {
            // The capacity is capped by the bytes left, so a huge count in a short buffer cannot
            // force a huge table, and is then raised by half. A count of 10 with 200 bytes left
            // gives 10 + 5 = 15.
            int initialCapacity = Math.min(parametersAmount, bais.available());
            map = new HashMap<String, String>((initialCapacity / 2) + initialCapacity);
        } else {
            // An existing map is emptied and refilled in place, so callers that hold it see the
            // decoded entries.
            map.clear();
        }

        for (int i = 0; i != parametersAmount; i++) {
            String key = Serializer.readString(bais);
            String value = Serializer.readString(bais);
            // A repeated key keeps the later value, so the map can end up with fewer entries than
            // the count.
            map.put(key, value);
        }
    }


    @Override
    public StringBuffer dump(StringBuffer strBuf) {
        if (map == null) {
            strBuf.append("null");
        } else {
            Set<Entry<String, String>> entrys = map.entrySet();
            Iterator<Entry<String, String>> iterator = entrys.iterator();
            while (iterator.hasNext()) {
                Entry<String, String> nextEntry = iterator.next();
                strBuf.append(nextEntry.getKey());
                strBuf.append("=");
                strBuf.append(nextEntry.getValue());
                strBuf.append(";");
            }
        }

        return strBuf;
    }

    @Override
    public int getMaxDataSize()
            throws InvalidPacketDataException {
        try {
            // The size is found by encoding the whole map, and an encoding error is rethrown as
            // InvalidPacketDataException.
            byte PreparedData[] = toByteArray();
            return (PreparedData.length);
        } catch (NPException e) {
            throw new InvalidPacketDataException(e);
        }
    }


}
