package com.pelvaro.jce.ec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import sun.security.util.DerOutputStream;
import sun.security.util.ObjectIdentifier;

/**
 * Class representing (Java) names of well known elliptic curves.
 * This class essentially holds the same information as java.security.spec.ECParameterSpec,
 * but includes an additional name and Object ID.
 */
class NamedCurve extends ECParameterSpec {

    private final String name; // name of this curve entry, as used with e.g. ECGenParameterSpec

    private final String oid; // Object identifier in String form, e.g. "1.3.132.0.33"

    private final byte[] encoded; // Object identifier in DER encoded form

    //
    // NamedCurve(java.lang.String name, java.lang.String oid, EllipticCurve curve, ECPoint g, BigInteger n, int h)
    //
    NamedCurve(String name, String oid, EllipticCurve curve, ECPoint g, BigInteger n, int h) {
        super(curve, g, n, h);
        this.name = name;
        this.oid = oid;

        DerOutputStream out = new DerOutputStream();
        try {
            out.putOID(new ObjectIdentifier(oid));
        } catch (IOException e) {
            throw new RuntimeException("Internal error", e);
        }
        encoded = out.toByteArray();
    }

    //
    // java.lang.String getName()
    //
    String getName() {
        return name;
    }

    //
    // byte[] getEncoded()
    //
    byte[] getEncoded() {
        return encoded.clone();
    }

    //
    // java.lang.String getObjectId()
    //
    String getObjectId() {
        return oid;
    }

    //
    // java.lang.String toString()
    //
    public String toString() {
        return name + " (" + oid + ")";
    }
}
