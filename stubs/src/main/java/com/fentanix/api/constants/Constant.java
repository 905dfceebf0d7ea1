// Stand-in for the repository host's constant types: their shared part; not the real host.
package com.fentanix.api.constants;

/**
 * Base of the enum-like constant classes: each constant has an int value and a name; the
 * constants are singletons, compared with ==.
 */
abstract class Constant {

    private final int value;
    private final String name;

    Constant(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String toString() {
        return name;
    }
}
