// Stand-in for the repository host's GuidConstants: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

import com.fentanix.api.util.Id;

/**
 * Fixed ids of system classes. The stand-in's values are its own, fixed GUIDs; the class
 * description cache must resolve them to the classes of the same name.
 */
public final class GuidConstants {

    /** Class id of ContentReference (content stored outside the repository). */
    public static final Id Class_ContentReference = new Id("{7E3A1C52-4B0D-4F6E-9A21-C0F7E5D8B301}");
    /** Class id of ContentTransfer (content stored in the repository). */
    public static final Id Class_ContentTransfer = new Id("{7E3A1C52-4B0D-4F6E-9A21-C0F7E5D8B302}");

    private GuidConstants() {
    }
}
