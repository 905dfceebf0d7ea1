/*
 * Opens an input stream for import by wrapping it in a token reader, building a deserializer
 * context on the domain's connection, and advancing the reader to the start element named by
 * scope. ImportReader and ImportAuditFile then pull tokens through the package-private dsCtx, so
 * the stream's position is shared by whoever reads from it.
 */
package com.fentanix.api.imex;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.imex.ImportTokenReader;
import com.fentanix.apiimpl.wsi.serialization.DeserializerContext;
import com.fentanix.apiimpl.wsi.serialization.TokenReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

public class ImportStream
{
    InputStream inputStream;
    DeserializerContext dsCtx;
    TokenReader importReader;

    boolean done = false;
    String scope;
    Domain domain;

    public ImportStream(InputStream is, String scope, Connection conn) throws XMLStreamException
    {
        this.scope = scope;
        // Domain lookup uses the given connection; the other constructor obtains one itself.
        domain = Factory.Domain.getInstance(conn, null);
        inputStream = is;
        importReader = new ImportTokenReader(inputStream, scope);
        init();
    }

    public ImportStream(InputStream is, String scope) throws XMLStreamException
    {
        this.scope = scope;
        // Without a caller-supplied connection, one is requested from the factory with a null
        // argument.
        domain = Factory.Domain.getInstance(Factory.Connection.getConnection(null), null);
        inputStream = is;
        importReader = new ImportTokenReader(inputStream, scope);
        init();
    }

    public void close() throws XMLStreamException, IOException
    {
        // Closes the underlying input stream only.
        inputStream.close();
    }

    private void init() throws XMLStreamException
    {
        dsCtx = new DeserializerContext(domain.getConnection(), true, "http://www.fentanix.com/ns/fnce/2006/11/ws/MTOM/wsdl", null);
        dsCtx.setTokenReader(importReader);
        // i counts tokens passed over before the scope element. A non-matching token is tolerated
        // while i is 0 to 3, so up to four can precede the scope element, and a fifth raises
        // IMEX_IMPORT_INVALID_XML_START.
        int i = 0;
        while (!done)
        {
            TokenReader.State currentState = importReader.currentState();
            if (currentState == TokenReader.State.START_TOKEN)
            {
                if (importReader.getLocalName().equals(scope))
                {
                    // Stops with the reader on the scope start tag, so the first read begins at
                    // its children.
                    break;
                }
                else
                {
                    // allow a few (4) tokens before the scope element is found
                    if (i > 3)
                    {
                        throw new EngineRuntimeException(ExceptionCode.IMEX_IMPORT_INVALID_XML_START, new Object[] { scope });
                    }
                }
            }
            else
            {
                if (i > 3)
                {
                    throw new EngineRuntimeException(ExceptionCode.IMEX_IMPORT_INVALID_XML_START, new Object[] { scope });
                }
            }
            i++;
            importReader.next();
        }
    }

}
