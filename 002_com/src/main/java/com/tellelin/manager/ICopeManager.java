package com.tellelin.manager;

import android.os.Bundle;

public interface ICopeManager {

    /**
     * Apply a policy to the device.
     *
     * @return - returns the error code.
     * @throws Exception
     */
    int applyDevicePolicy() throws Exception;

    /**
     * Apply a policy to the device.
     *
     * @return - returns the error code and state in bundle object.
     * @throws Exception
     */
    Bundle applyDevicePolicyAndGet() throws Exception;
}
