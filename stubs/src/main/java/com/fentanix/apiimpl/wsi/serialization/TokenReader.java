// Stand-in for the repository host's TokenReader: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.wsi.serialization;

/**
 * Reads an XML document token by token.
 */
public interface TokenReader {

    /**
     * The kind of the current token.
     */
    enum State {
        START_TOKEN,
        END_TOKEN,
        CONTENT,
        UNKNOWN
    }

    State currentState();

    /**
     * Moves to the next token.
     */
    State next();

    /**
     * @return the local name of the current start or end element
     */
    String getLocalName();

    /**
     * @return the value of the current start element's attribute, or null
     */
    String getAttributeValue(String name);

    /**
     * @return the text of the current content token
     */
    String readContent();
}
