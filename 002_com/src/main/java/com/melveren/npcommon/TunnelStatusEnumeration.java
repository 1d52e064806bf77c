/*
 * Maps tunnel failure status ids 1 to 6 to constants with readable descriptions; fromId converts a
 * received id and rejects anything else.
 */
package com.melveren.npcommon;

public enum TunnelStatusEnumeration {    
    TIMEOUT(1, "Timed Out"), 
    UNEXPECTED(2, "Unexpected"), 
    CONNECTION_FAILED(3, "Connection failed"), 
    CONNECTION_LOST(4, "Connection lost"), 
    ACCESS_DENIED(5, "Access denied"), 
    ROAMING_FORBIDDEN(6, "Roaming forbidden");

    private final String name;
    private final int id;

    public int getId() {
        return id;
    }

    private TunnelStatusEnumeration(int id, String name) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String toString() {
        return name;
    }

    public static TunnelStatusEnumeration fromId(int id) throws NPException {
        // The switch repeats each constant's id by hand, so changing an id in the constructor
        // arguments also requires changing its case here; 0, negatives and anything above 6 throw
        // NPException.
        switch (id) {
            case 1 : 
                return TIMEOUT;
            case 2 :
                return UNEXPECTED;
            case 3 :
                return CONNECTION_FAILED;
            case 4 :
                return CONNECTION_LOST;
            case 5 :
                return ACCESS_DENIED;
            case 6 :
                return  ROAMING_FORBIDDEN;
            default :
                throw new NPException("invalid TunnelStatusEnumeration id");
        }
    }
    
}
