package com.brivozo.circlemusictageditor;

/**
 * A tag field that could not be set, with the message of the library's exception.
 */
public class TagException2 extends Exception {

    public TagException2(String message) {
        super(message);
    }
}
