package com.pelvaro.work.log;

/**
 * A managed app's log could not be fetched: its provider gave no log, or named a file outside the
 * log folder.
 */
public class FetchLogException extends Exception {

    public FetchLogException(String message) {
        super(message);
    }
}
