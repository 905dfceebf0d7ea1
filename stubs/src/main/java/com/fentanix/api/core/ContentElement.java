// Stand-in for the repository host's ContentElement: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

/**
 * A content element (dependent object) of a Document or Annotation.
 */
public interface ContentElement extends EngineObject {

    String get_ContentType();

    Integer get_ElementSequenceNumber();
}
