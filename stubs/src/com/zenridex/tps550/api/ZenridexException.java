// Stand-in for the terminal vendor's SDK exception (a device SDK, not here): what reader/SmartCardReader2 catches
// from the card reader.
package com.zenridex.tps550.api;

public class ZenridexException extends Exception {
    public ZenridexException(String message) {
        super(message);
    }
}
