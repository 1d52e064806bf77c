/*
 * Names the six tunnel request and response message types by their wire id, with fromId mapping a
 * received id back to a constant.
 */
package com.melveren.npcommon;

import java.util.HashMap;
import java.util.Map;

public enum TunnelRequestType {
    ASK_REQ(0, "Ask for a new tunnel"), 
    ASK_RESP(1, "New tunnel response"), 
    FREE_REQ(2, "Free a tunnel"), 
    FREE_RESP(3, "Tunnel freed"),
    ASK_REQ_AUTH(4, "Ask for a new tunnel with auth"),
    ASK_RESP_EXT(5, "New tunnel response with reason");
    
    /**
     * Filled by the static block once all constants exist; keys are autoboxed ids, so any id
     * outside 0..5 finds no entry and fromId throws.
     */
    private static final Map<Integer, TunnelRequestType> INT_MAPPING = new HashMap<Integer, TunnelRequestType>();    
    static {        
        for (TunnelRequestType t : values()) {            
            INT_MAPPING.put(t.getId(), t);
        }
    }

    private final int id;
    private final String myName;

    private TunnelRequestType(int id, String myName) {
        this.id = id;
        this.myName = myName;
    }

    public int getId() {
        return this.id;
    }

    @Override
    public String toString() {
        // Returns the description, e.g. "Free a tunnel" for FREE_REQ, not the constant name, so
        // valueOf cannot parse it back.
        return this.myName;
    }

    public static TunnelRequestType fromId(int id) throws NPException {        
        TunnelRequestType t = INT_MAPPING.get(id);        
        if (t == null) {
            throw new NPException("Invalid tunnel request type");
        } else {
            return t;
        }
    }
}
