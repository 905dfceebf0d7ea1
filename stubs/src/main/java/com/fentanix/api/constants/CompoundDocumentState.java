// Stand-in for the repository host's CompoundDocumentState: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * Whether a document is a compound document. Compared with ==.
 */
public final class CompoundDocumentState extends Constant {

    /** An ordinary document (not named by imex). */
    public static final CompoundDocumentState STANDARD_DOCUMENT = new CompoundDocumentState(0, "STANDARD_DOCUMENT");
    /** A compound document (the parent of component relationships). */
    public static final CompoundDocumentState COMPOUND_DOCUMENT = new CompoundDocumentState(1, "COMPOUND_DOCUMENT");

    private CompoundDocumentState(int value, String name) {
        super(value, name);
    }
}
