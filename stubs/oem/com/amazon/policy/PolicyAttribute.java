/*
 * Stand-in for com.amazon.policy.PolicyAttribute (the Fire OS policy SDK, which no package registry
 * serves): one named value of a policy.
 */
package com.amazon.policy;

import java.util.Set;

public class PolicyAttribute {
    private final String name;
    private final Object value;

    PolicyAttribute(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public static PolicyAttribute newBoolAttribute(String name, boolean value) {
        return new PolicyAttribute(name, value);
    }

    public static PolicyAttribute newListAttribute(String name, Set<String> values) {
        return new PolicyAttribute(name, values);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
