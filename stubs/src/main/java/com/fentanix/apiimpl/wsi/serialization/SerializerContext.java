// Stand-in for the repository host's SerializerContext: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.wsi.serialization;

/**
 * State of one serialization: the token writer, the namespace and the options.
 */
public class SerializerContext {

    private final boolean forTrace;
    private final String namespace;
    private final TokenWriterNst tokenWriter;
    private final boolean lastFlag;
    private boolean shouldSortProperties;
    private int depth;

    /**
     * @param forTrace whether the output is for a trace (the writer then indents)
     * @param namespace the WSDL namespace
     * @param lastFlag not interpreted yet
     */
    public SerializerContext(boolean forTrace, String namespace, TokenWriterNst tokenWriter, boolean lastFlag) {
        this.forTrace = forTrace;
        this.namespace = namespace;
        this.tokenWriter = tokenWriter;
        this.lastFlag = lastFlag;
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

    public void enterElement(String elementName) {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    public Serializer getSerializer(String typeName) {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    public void clearObjects() {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }
}
