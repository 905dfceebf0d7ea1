/*
 * Reads exported objects back from an ImportStream that is already positioned at the scope
 * element, and returns them in batches wrapped as ReaderWriterObject. Each ExportedObject element
 * is expected to hold a single ObjectValue, which the shared deserializer context turns into an
 * IndependentlyPersistableObject. Repeated calls continue from where the previous batch stopped,
 * because all position state lives in the stream's token reader.
 */
package com.fentanix.api.imex;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.wsi.serialization.Deserializer;
import com.fentanix.apiimpl.wsi.serialization.TokenReader;
import com.fentanix.apiimpl.wsi.serialization.property.PropertyDeserializerCall;

import java.util.ArrayList;

public class ImportReader extends ReaderWriterBase
{
    ImportStream importStream;

    public ImportReader(ImportStream importStream)
    {
        this.importStream = importStream;
    }

    /**
     * The domain that the ImportStream resolved from its connection at construction.
     */
    public Domain getDomain()
    {
        return importStream.domain;
    }

    /**
     * Returns at most size objects, and possibly fewer, because each loop pass uses one start
     * element and a start element other than ExportedObject consumes a pass without adding
     * anything. Example: with size 3 and the elements ExportedObject, Other, ExportedObject, two
     * objects come back. Reading stops early at any non-start token, such as the end of the scope
     * element, or when the deserializer yields null; an empty array means nothing more was found.
     */
    public ReaderWriterObject[] readObjects(int size)
    {
        ArrayList result = new ArrayList();

        Deserializer deserializer = importStream.dsCtx.getDeserializer("ObjectValue");

        for (int lp = 0; lp < size; lp++)
        {
            try
            {
                TokenReader.State currentState = nextTokenSkipContent();
                if (currentState != TokenReader.State.START_TOKEN)
                {
                    break;
                }

                if (importStream.dsCtx.getLocalName().equals(ImportExportNames.EXPORTED_OBJECT))
                {
                    currentState = nextTokenSkipContent();
                    if (currentState != TokenReader.State.START_TOKEN)
                    {
                        break;
                    }

                    // Resets the context's object state before each object is deserialized.
                    importStream.dsCtx.clearObjects();

                    // TODO: this may be a "this" pointer instead of a null
                    PropertyDeserializerCall call = new PropertyDeserializerCall((ObjectReferenceBase) null);
                    IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) deserializer.deserialize(
                            call, importStream.dsCtx);

                    if (ipo == null)
                    {
                        break;
                    }

                    ReaderWriterObject rwo = new ReaderWriterObject();
                    rwo.setObject(ipo);
                    result.add(rwo);

                    importStream.dsCtx.nextToken(); // end token for ExportedObject
                }
            }
            catch (EngineRuntimeException ere)
            {
                // Engine exceptions are rethrown as they are and anything else is wrapped, so
                // callers see only EngineRuntimeException.
                throw ere;
            }
            catch (Exception e)
            {
                throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }

        return (ReaderWriterObject[]) result.toArray(new ReaderWriterObject[0]);
    }

    private String[] readCirularReferences()
    {
        if (importStream.dsCtx.getLocalName().equals(ImportExportNames.CIRCULAR_PROPERTIES) == false)
        {
            return null;
        }

        ArrayList vals = new ArrayList();
        TokenReader.State currentState = nextTokenSkipContent();
        while ((importStream.dsCtx.getLocalName().equals(ImportExportNames.PROPERTY) == true) && (currentState == TokenReader.State.START_TOKEN))
        {
            String val = importStream.dsCtx.getAttribute(ImportExportNames.SYMBOLIC_NAME);
            vals.add(val);

            currentState = nextTokenSkipContent();
            if (currentState == TokenReader.State.END_TOKEN)
            {
                currentState = nextTokenSkipContent();
            }
        }
        if (currentState == TokenReader.State.END_TOKEN)
        {
            currentState = nextTokenSkipContent();
        }

        return (String[]) vals.toArray(new String[0]);
    }

    private TokenReader.State nextTokenSkipContent()
    {
        // Skips text content so that callers branch only on element start and end states.
        TokenReader.State currentState = importStream.dsCtx.nextToken();

        while (currentState == TokenReader.State.CONTENT)
        {
            currentState = importStream.dsCtx.nextToken();
        }
        return currentState;
    }

}
