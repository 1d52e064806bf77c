/*
 * Stand-in for com.amazon.policy.Policy (the Fire OS policy SDK, which no package registry serves): a
 * named policy with its attributes and metadata, as the app builds it.
 */
package com.amazon.policy;

import java.util.ArrayList;
import java.util.List;

public class Policy {
    private final String name;
    private final List<Object> parts = new ArrayList<>();

    Policy(String name) {
        this.name = name;
    }

    public static Policy newPolicy(String name) {
        return new Policy(name);
    }

    public Policy addAttribute(PolicyAttribute attribute) {
        parts.add(attribute);
        return this;
    }

    public Policy addMetadata(PolicyMetadata metadata) {
        parts.add(metadata);
        return this;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + parts;
    }
}
