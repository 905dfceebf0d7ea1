// Stand-in for the repository host's DeserializerContext: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.wsi.serialization;

import com.fentanix.api.core.Connection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;

import java.util.HashMap;
import java.util.Map;

/**
 * State of one deserialization: the connection, the token reader and the object store
 * references of the object being read. The token methods delegate to the token reader.
 * <p>
 * The references of one object (its own, its properties', its dependent objects') to the same
 * object store share one GlobalIdentity, so changing that store's Id on the object's reference
 * moves the object together with its references; clearObjects starts the next object.
 */
public class DeserializerContext {

    private final Connection connection;
    private TokenReader tokenReader;
    private final Map<String, GlobalIdentity> objectStores = new HashMap<String, GlobalIdentity>();

    /**
     * @param connection the connection given to the objects read
     * @param flag not interpreted
     * @param namespace the WSDL namespace (not used: elements are read by local name)
     * @param extra not interpreted (imex passes null)
     */
    public DeserializerContext(Connection connection, boolean flag, String namespace, Object extra) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setTokenReader(TokenReader tokenReader) {
        this.tokenReader = tokenReader;
    }

    public TokenReader getTokenReader() {
        return tokenReader;
    }

    /**
     * Moves the token reader to the next token, passing over content that is only whitespace
     * (the indentation of a file written for trace), so that after an element the next token
     * is the end of the enclosing element in indented files too.
     */
    public TokenReader.State nextToken() {
        TokenReader.State state = tokenReader.next();
        while (state == TokenReader.State.CONTENT && tokenReader.readContent().trim().length() == 0) {
            state = tokenReader.next();
        }
        return state;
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

    /**
     * Reads the element whose start token is current, through its end token (also used to skip
     * an element).
     *
     * @return the element's text: the character content of the element and of its descendants,
     *         in document order
     */
    public String readElement() {
        StringBuilder text = new StringBuilder();
        int open = 1;
        while (open > 0) {
            TokenReader.State state = tokenReader.next();
            if (state == TokenReader.State.START_TOKEN) {
                open++;
            } else if (state == TokenReader.State.END_TOKEN) {
                open--;
            } else if (state == TokenReader.State.CONTENT) {
                text.append(tokenReader.readContent());
            }
        }
        return text.toString();
    }

    /**
     * @return the deserializer for the type; only "ObjectValue" is known
     */
    public Deserializer getDeserializer(String typeName) {
        if ("ObjectValue".equals(typeName)) {
            return ObjectValueDeserializer.INSTANCE;
        }
        throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_DESERIALIZATION_ERROR,
                new Object[] { typeName, "" });
    }

    /**
     * @return the reference of the object store with the Id for the object being read (with
     *         this context's connection), the same instance on every call until clearObjects
     */
    public GlobalIdentity objectStoreReference(String objectStoreId) {
        Id id = new Id(objectStoreId);
        GlobalIdentity ref = objectStores.get(id.toString());
        if (ref == null) {
            ref = new GlobalIdentity("ObjectStore", id, connection);
            objectStores.put(id.toString(), ref);
        }
        return ref;
    }

    /**
     * Forgets the object store references of the object read last.
     */
    public void clearObjects() {
        objectStores.clear();
    }
}
