// Stand-in for the repository host's PermissionSource: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * Where an access permission comes from. Compared with ==.
 */
public final class PermissionSource extends Constant {

    /** Set directly on the object (not named by imex). */
    public static final PermissionSource SOURCE_DIRECT = new PermissionSource(0, "SOURCE_DIRECT");
    /** Copied from a security template. */
    public static final PermissionSource SOURCE_TEMPLATE = new PermissionSource(1, "SOURCE_TEMPLATE");
    /** Inherited from a security parent. */
    public static final PermissionSource SOURCE_PARENT = new PermissionSource(2, "SOURCE_PARENT");

    private PermissionSource(int value, String name) {
        super(value, name);
    }
}
