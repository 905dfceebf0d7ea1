// Stand-in for the repository host's DeserializerContext: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.wsi.serialization;

import com.fentanix.api.core.Connection;

/**
 * State of one deserialization: the connection, the namespace and the token reader. The token
 * methods delegate to the token reader.
 */
public class DeserializerContext {

    private final Connection connection;
    private final boolean flag;
    private final String namespace;
    private final Object extra;
    private TokenReader tokenReader;

    /**
     * @param flag not interpreted yet
     * @param namespace the WSDL namespace
     * @param extra not interpreted yet (imex passes null)
     */
    public DeserializerContext(Connection connection, boolean flag, String namespace, Object extra) {
        this.connection = connection;
        this.flag = flag;
        this.namespace = namespace;
        this.extra = extra;
    }

    public void setTokenReader(TokenReader tokenReader) {
        this.tokenReader = tokenReader;
    }

    /**
     * Moves the token reader to the next token.
     */
    public TokenReader.State nextToken() {
        return tokenReader.next();
    }

    public String getLocalName() {
        return tokenReader.getLocalName();
    }

    /**
     * @return the value of the current start element's attribute, or null
     */
    public String getAttribute(String name) {
        return tokenReader.getAttributeValue(name);
    }

    public String readElement() {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    public Deserializer getDeserializer(String typeName) {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }

    public void clearObjects() {
        throw new UnsupportedOperationException("stand-in: not implemented yet");
    }
}
