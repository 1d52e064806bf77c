/*
 * Stand-in for com.samsung.android.knox.IAttestation (the Samsung attestation service's binder interface,
 * which no package registry serves): the one call the app makes, over a local binder.
 */
package com.samsung.android.knox;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IAttestation extends IInterface {
    void startAttestation_nonce(String nonce);

    abstract class Stub extends Binder implements IAttestation {
        private static final String DESCRIPTOR = "com.samsung.android.knox.IAttestation";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAttestation asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IAttestation ? (IAttestation) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
