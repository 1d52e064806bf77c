package com.pelvaro.jce;

/** Shared zero-length arrays, returned where an operation has no output yet. */
final class EmptyArray {
    static final byte[] BYTE = new byte[0];

    private EmptyArray() {
    }
}
