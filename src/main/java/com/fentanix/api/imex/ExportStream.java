/*
 * Writes a streamed XML document through a token writer and serializer context, which other
 * classes in this package reach directly through the package-private fields. Construction
 * registers namespace prefixes, builds the context, starts the document and opens the element
 * named by scope, so callers can append child elements at once. close ends that element and the
 * document. Callers enter elements through sCtx and leave them through tokenWriter, and must pair
 * them so that close leaves the scope element last.
 */
package com.fentanix.api.imex;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.imex.ExportTokenWriter;
import com.fentanix.apiimpl.wsi.serialization.SerializerContext;

import java.io.IOException;
import java.io.OutputStream;

public class ExportStream
{
    /**
     * Closed in close even if finishing the document throws.
     */
    OutputStream outputStream;
    ExportTokenWriter tokenWriter;

    /**
     * Configured to sort properties, so each object's properties are written in sorted order.
     */
    SerializerContext sCtx;
    String scope;

    public ExportStream(OutputStream outputStream, String scope)
    {
        this.outputStream = outputStream;
        this.scope = scope;

        init();
    }

    private void init()
    {
        tokenWriter = new ExportTokenWriter(outputStream, scope);

        tokenWriter.setPrefixForNamespace("d", "http://www.w3.org/2001/XMLSchema");
        tokenWriter.setPrefixForNamespace("e", "http://www.w3.org/2003/05/soap-envelope");
        tokenWriter.setPrefixForNamespace("xop", "http://www.w3.org/2004/08/xop/include");
        tokenWriter.setPrefixForNamespace("wn0", "http://www.fentanix.com/ns/fnce/2006/11/ws/schema");
        tokenWriter.setPrefixForNamespace("wn1", "http://schemas.xmlsoap.org/ws/2002/04/reference/");
        tokenWriter.setPrefixForNamespace("wn2", "http://www.fentanix.com/ns/fnce/2006/11/ws/MTOM/schema");

        try
        {
            // Engine exceptions pass through unchanged; any other failure is wrapped with the
            // scope name as its argument.
            sCtx = new SerializerContext(false, "http://www.fentanix.com/ns/fnce/2006/11/ws/MTOM/wsdl",
                    tokenWriter, false);
            // Set sorted property serialization
            sCtx.setShouldSortProperties(true);
            tokenWriter.setSerializerContext(sCtx);
        }
        catch (EngineRuntimeException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new String[]
            { scope });
        }

        tokenWriter.startDocument();

        enterElement();

        // Pushes the document start and the opening scope element out before any object is
        // written.
        tokenWriter.flush();
    }

    private void enterElement()
    {
        try
        {
            sCtx.enterElement(scope);
        }
        catch (EngineRuntimeException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_SERIALIZATION_ERROR, new String[]
            { scope });
        }
    }

    private void leaveElement()
    {
        tokenWriter.leave();
    }

    public void close() throws IOException
    {
        try
        {
            leaveElement();

            tokenWriter.endDocument();
            tokenWriter.flush();
            tokenWriter.close();
        }
        finally
        {
            // Runs even when finishing the document fails, so the underlying stream is still
            // closed.
            outputStream.close();
        }
    }
}
