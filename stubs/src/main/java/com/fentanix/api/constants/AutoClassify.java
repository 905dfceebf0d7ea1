// Stand-in for the repository host's AutoClassify: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * Whether content is classified automatically on checkin.
 */
public final class AutoClassify extends Constant {

    /** The content is not classified automatically. */
    public static final AutoClassify DO_NOT_AUTO_CLASSIFY = new AutoClassify(0, "DO_NOT_AUTO_CLASSIFY");

    private AutoClassify(int value, String name) {
        super(value, name);
    }
}
