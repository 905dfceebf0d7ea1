/*
 * Writes export files as XML through a StAX writer opened on the caller's stream, following the
 * token calls made by the serialization code. A typical run is startDocument, then nested enter /
 * writeAttribute / writeContent / leave calls, then endDocument, flush and close. Namespace
 * bindings given to setPrefixForNamespace are queued and written as declarations on the element
 * that the next enter() starts. Line breaks and indentation are added only while a serializer
 * context marked for trace is set. Every StAX failure is rethrown as an EngineRuntimeException
 * carrying the serialization error code and the operation name.
 */
package com.fentanix.apiimpl.imex;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.wsi.ServiceSessionNst;
import com.fentanix.apiimpl.wsi.serialization.SerializerContext;
import com.fentanix.apiimpl.wsi.serialization.TokenWriterNst;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Used when writing export files for import / export API.
 * Uses StAX output API. 
 * 
 */
public class ExportTokenWriter extends TokenWriterNst {
    /**
     * One factory is created per class load and shared by every writer; each instance asks it for
     * its own stream writer.
     */
    private static XMLOutputFactory sOF = XMLOutputFactory.newInstance();
    private final XMLStreamWriter sW;
    private final String operationName;
    /**
     * Static, so every writer passes the same session object to the superclass constructor.
     */
    private static ServiceSessionNst session = new ServiceSessionNst("http://localhost/wsi/FNCEWS40MTOM/");

    public ExportTokenWriter(OutputStream outputStream, String opName) {
        super(session, outputStream, opName);
        operationName = opName;                
        try {
            sW = sOF.createXMLStreamWriter(outputStream);            
        } catch(Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new String[]{ operationName});
        }
    }

    public void flush() {
        try {
            sW.flush();
        } catch(Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new String[]{ operationName});
        }        
    }

    public void close() {
        try {
            sW.close();
        } catch(Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new String[]{ operationName});
        }        
    }

    public String getPrefixForNamespace(String namespace) {
        try {
            return sW.getPrefix(namespace);
        } catch(Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new String[]{ operationName});
        }        
    }

    /**
     * Stores pairs of prefix and namespace whose namespace declarations have 
     * been captured by XMLStreamWriter but have not yet been emitted. This occurs
     * when the enter() call is made with a particular namespace, and before that
     * element's start tag is written, the namespace declarations for that element
     * are stored here.
     */
    private ArrayList<String[]> namespacesToWrite = new ArrayList<String[]>();

    public void setPrefixForNamespace(String prefix, String namespace) {
        try {
            if (prefix == null || prefix.length() == 0) {
                // to have a namespace declaration 'xmlns=namespace'
                sW.setDefaultNamespace(namespace);
                // A null or empty prefix is stored as null, which flushNamespaces takes as the
                // signal to write an 'xmlns=' default declaration.
                namespacesToWrite.add(
                        new String[]{null, namespace});
            } else {
                // xmlns:prefix=namespace
                sW.setPrefix(prefix, namespace);
                namespacesToWrite.add(
                        new String[]{prefix, namespace});
            }
        } catch(Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new String[]{ operationName});
        }        
    }

    public void enter(String namespace, String eltName) {
        try {
            // Indents the start tag to the context depth, for example depth 3 gives a newline and
            // 6 spaces.
            newLineIndent(0);
            if (namespace == null) sW.writeStartElement(eltName);
            else sW.writeStartElement(namespace, eltName);
            // Must come after writeStartElement, because StAX writes a namespace declaration as an
            // attribute of the element just started; this is how queued bindings land on that
            // element.
            flushNamespaces();
        } catch(Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new String[]{ operationName});
        }
        // A start tag is not text, so the next leave() indents its end tag onto its own line.
        justDidContent = false;
    }

    private void flushNamespaces() throws XMLStreamException {
        if (namespacesToWrite.size() > 0) {
            for (Iterator<String[]> it = namespacesToWrite.iterator(); it.hasNext();) {
                String[] pnPair = it.next();
                String prefix = pnPair[0];
                String namespace = pnPair[1];
                if (prefix == null || prefix.length() == 0)
                    // namespace declaration 'xmlns=namespace'
                    sW.writeDefaultNamespace(namespace);
                else sW.writeNamespace(prefix, namespace);
            }
            // Cleared so the same declarations are not written again on later elements.
            namespacesToWrite.clear();
        }        
    }

    public void leave() {
        try {
            // After text the end tag follows it directly, so no whitespace is added to the
            // element's value; otherwise it is indented one level less, for example depth 3 gives
            // 4 spaces.
            if (!justDidContent) newLineIndent(-1);
            sW.writeEndElement();
        } catch(Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new String[]{ operationName});
        }
        justDidContent = false;
    }

    public void writeAttribute(String namespace, String attrName, String attrValue) {
        try {
            if (namespace == null) sW.writeAttribute(attrName, attrValue);
            else sW.writeAttribute(namespace, attrName, attrValue);
        } catch(Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new String[]{ operationName});
        }        
    }

    /**
     * Set only by writeContent and reset by enter and leave; it decides whether leave() adds a
     * newline and indentation.
     */
    private boolean justDidContent = false;

    public void writeContent(String contentValue) {
        try {
            sW.writeCharacters(contentValue);
        } catch(Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new String[]{ operationName});
        }
        justDidContent = true;
    }

    private static String NEWLINE = "\n";
    private static String SPACE = " ";
    private void newLineIndent(int adjust) throws XMLStreamException {
        // Without a context, or when it is not for trace, the output has no whitespace between
        // elements.
        if (sCtx != null && sCtx.isForTrace()) {
            sW.writeCharacters(NEWLINE);
            // Two spaces per level, from the context depth plus the caller's adjustment of 0 or
            // -1.
            int indentSize = (sCtx.getDepth() + adjust) * 2;
            for (int i = 0; i < indentSize; i++) sW.writeCharacters(SPACE);
        }
    }

    private SerializerContext sCtx = null;

    public void setSerializerContext(SerializerContext sCtx) {
        this.sCtx = sCtx;
    }

    public void startDocument() {
        try {
            sW.writeStartDocument();
        } catch(Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new String[]{ operationName});
        }        
    }

    public void endDocument() {
        try {
            sW.writeEndDocument();
        } catch(Throwable t) {
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new String[]{ operationName});
        }
    }


}
