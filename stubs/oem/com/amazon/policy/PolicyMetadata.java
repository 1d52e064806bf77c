/*
 * Stand-in for com.amazon.policy.PolicyMetadata (the Fire OS policy SDK, which no package registry
 * serves): named bundles attached to a policy.
 */
package com.amazon.policy;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class PolicyMetadata {
    private final Map<String, Bundle> values = new LinkedHashMap<>();

    PolicyMetadata() {
    }

    public static PolicyMetadata newMetadata() {
        return new PolicyMetadata();
    }

    public PolicyMetadata addValue(String name, Bundle value) {
        values.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
