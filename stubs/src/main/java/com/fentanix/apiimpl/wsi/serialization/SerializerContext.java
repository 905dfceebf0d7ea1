// Stand-in for the repository host's SerializerContext: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.wsi.serialization;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

/**
 * State of one serialization: the token writer and the options. Elements are written without a
 * namespace.
 * <p>
 * The depth counts the elements started with enterElement and not yet ended through
 * leaveElement (the serializer ends its own elements that way). The callers end the element
 * holding a serialized object with a direct tokenWriter.leave() and then call clearObjects(),
 * which brings the depth back to what it was before that element.
 */
public class SerializerContext {

    private final boolean forTrace;
    private final TokenWriterNst tokenWriter;
    private boolean shouldSortProperties;
    private int depth;
    /** Depth before the top-level ObjectValue was entered (its holder included), or -1. */
    private int objectDepth = -1;

    /**
     * @param forTrace whether the output is for a trace (the writer then indents)
     * @param namespace the WSDL namespace (not used: elements have no namespace)
     * @param lastFlag not interpreted
     */
    public SerializerContext(boolean forTrace, String namespace, TokenWriterNst tokenWriter, boolean lastFlag) {
        this.forTrace = forTrace;
        this.tokenWriter = tokenWriter;
    }

    public boolean isForTrace() {
        return forTrace;
    }

    /**
     * @return the number of elements currently open
     */
    public int getDepth() {
        return depth;
    }

    public void setShouldSortProperties(boolean shouldSortProperties) {
        this.shouldSortProperties = shouldSortProperties;
    }

    public boolean getShouldSortProperties() {
        return shouldSortProperties;
    }

    public TokenWriterNst getTokenWriter() {
        return tokenWriter;
    }

    /**
     * Starts an element (no namespace); the depth counts it from then on.
     */
    public void enterElement(String elementName) {
        tokenWriter.enter(null, elementName);
        depth++;
    }

    /**
     * Ends the innermost open element; the writer still sees the depth that includes it.
     */
    public void leaveElement() {
        tokenWriter.leave();
        depth--;
    }

    /**
     * @return the serializer for the type; only "ObjectValue" is known
     */
    public Serializer getSerializer(String typeName) {
        if ("ObjectValue".equals(typeName)) {
            return ObjectValueSerializer.INSTANCE;
        }
        throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new Object[] { typeName });
    }

    /**
     * Called by the serializer when a top-level object starts (its ObjectValue element already
     * entered).
     */
    void startObject() {
        objectDepth = depth - 1;
    }

    /**
     * Ends the state of the object written last: the depth goes back to what it was before the
     * element holding that object, which the caller has ended itself.
     */
    public void clearObjects() {
        if (objectDepth > 0) {
            depth = objectDepth - 1;
        }
        objectDepth = -1;
    }
}
