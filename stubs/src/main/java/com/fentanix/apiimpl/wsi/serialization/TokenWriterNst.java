// Stand-in for the repository host's TokenWriterNst: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.wsi.serialization;

import com.fentanix.apiimpl.wsi.ServiceSessionNst;

import java.io.OutputStream;

/**
 * Writes an XML document token by token. The subclass does all writing; this class does not
 * keep the constructor arguments and never writes to the stream itself.
 */
public abstract class TokenWriterNst {

    protected TokenWriterNst(ServiceSessionNst session, OutputStream outputStream, String operationName) {
    }

    /**
     * Starts an element.
     *
     * @param namespace null, or a namespace bound with setPrefixForNamespace
     */
    public abstract void enter(String namespace, String elementName);

    /**
     * Ends the innermost open element.
     */
    public abstract void leave();

    public abstract void writeAttribute(String namespace, String attributeName, String attributeValue);

    public abstract void writeContent(String content);

    public abstract String getPrefixForNamespace(String namespace);

    public abstract void setPrefixForNamespace(String prefix, String namespace);

    public abstract void flush();

    public abstract void close();
}
