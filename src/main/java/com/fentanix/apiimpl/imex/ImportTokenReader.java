/*
 * Reads an import XML file as a stream of tokens, using a StAX reader made by one factory that is
 * shared and built the first time a reader needs it. next() moves the parser forward, maps the
 * StAX event to START_TOKEN, END_TOKEN, CONTENT or UNKNOWN, and keeps a stack holding the element
 * name, classId and objectId of each open element. getPath() turns that stack into a location
 * string, which is added to the exceptions thrown when creating the parser or reading from it
 * fails. Input cloning is not supported.
 */
package com.fentanix.apiimpl.imex;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.transport.TransportLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.wsi.serialization.TokenReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * A Reader helper to facilitate the importing of objects into the object store. 
 * Implemented using the StaX parser. 
 *
 */
public final class ImportTokenReader implements TokenReader {
	private static final TransportLogger logger = TransportLogger.getLogger(ImportTokenReader.class, SubSystem.WSI);

	/**
	 * Created by the first constructor that finds it null, then shared by all readers; set only
	 * once its settings are applied.
	 */
	private static volatile XMLInputFactory sIF = null;
	
	// Default StAX implementation, used unless the configuration names another factory class.
	private static final String XLXP_FACTORY_IMPL = "com.ibm.xml.xlxp.api.stax.XMLInputFactoryImpl";
	
	/**
	 * Synchronized and checks again, so two threads that both saw a null factory in the
	 * constructor still build it only once.
	 */
	private static synchronized void initFactory() {
		if (sIF != null) {
			return;
		}
		XMLInputFactory factory;
		// The factory class name comes from configuration; the default is used when no value is
		// set.
		String desiredStax = ConfigValueLookup.getValue(
                    "FileNet.WSI.stax.XMLInputFactory",
                    XLXP_FACTORY_IMPL);		
        try {
			// A missing class, a failed instantiation or a class that is not an XMLInputFactory
			// all end up in the catch below.
			Class factoryClass = Class.forName(desiredStax);
			factory = (XMLInputFactory) factoryClass.newInstance();
		} catch (Throwable t)  {
			throw new EngineRuntimeException(
					t,
					ExceptionCode.TRANSPORT_WSI_DESERIALIZATION_ERROR,
					new String[]{"<init>", "<init>"},
					ExceptionContext.TRANSPORT_WSI_NO_STAX_PARSER,
					null);
		} 
		try {
		    factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		} catch (IllegalArgumentException e) {
		    logger.traceDetail("Not honored by XMLInputFactory: javax.xml.stream.isCoalescing=true");
		    // Without coalescing, character content may be split over several events,
		    // and this reader depends upon receiving it as one.
		    String sifClassName = factory.getClass().getName();
		    
		    
		    logger.traceDetail("XMLInputFactory is of class " + sifClassName);
		    // Nothing has been assigned to sIF yet, so the next reader to be constructed tries the
		    // whole setup again.
		    throw new EngineRuntimeException(e,
					ExceptionCode.TRANSPORT_WSI_DESERIALIZATION_ERROR,					
					new Object[]{"<init>", "<init>"},
					ExceptionContext.TRANSPORT_WSI_STAX_MUST_COALESCE,
					new Object[]{sifClassName});
		}
		try {
		    // Optional setting: if the factory rejects it, this is only traced and setup goes on.
		    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		} catch (IllegalArgumentException e) {
		    logger.traceDetail("Not honored by XMLInputFactory: javax.xml.stream.isSupportingExternalEntities=false");
		}
		sIF = factory;
	}
	
	final XMLStreamReader sR;
	final String opName;
	
	public ImportTokenReader(InputStream is, String opName) {
		this.opName = opName;
		// Read once, so a later change to the logger level does not affect a reader that already
		// exists.
		trace = logger.isDetailTraceEnabled();
		// Quick check without locking; initFactory repeats it while holding the lock.
		if (sIF ==  null) initFactory();
		try {
			sR = sIF.createXMLStreamReader(is);	
		} catch (Throwable t) {
			// No element has been read yet, so the path here is the empty string.
			throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_DESERIALIZATION_ERROR, new String[]{ opName, getPath()});
		}
	}
	
	public State currentState() {
		return stt2tt(sR.getEventType());
	}

	public int depth() {
		// A start token has already been pushed and an end token already popped. For <a><b>,
		// pathSize is 2 at b's start (depth 1) and 1 at b's end (depth 1 again).
		return currentState() == State.END_TOKEN ? pathSize : pathSize - 1;
	}

	public String getAttributeValue(String name) {
		// A null namespace URI means the attribute is matched by local name only.
		return getAttributeValue(null, name);
	}

	public String getAttributeValue(String uri, String name) {
		return sR.getAttributeValue(uri, name);
	}

	public String getLocalName() {
		return sR.getLocalName();
	}

	public String getNamespace() {
		return sR.getNamespaceURI();
	}

    public State next() {
        try {
            sR.next();
            State currentState = currentState();
            if (currentState == State.START_TOKEN) {
                PathItem pathItem = new PathItem();
                pathItem.setElementName(getLocalName());
                // Attributes that are absent are stored as null, which getPath treats as having no
                // identifiers.
                pathItem.setClassId(getAttributeValue("classId"));
                pathItem.setObjectId(getAttributeValue("objectId"));
                pushToken(pathItem);
            } else if (currentState == State.END_TOKEN)
                popToken();
            if (trace) trace();
            return currentState;
        } catch (Throwable t) {
            // Token path might not have the element that's just failed, rather its parent.
            // But unless we've just read an element name, we can't get it.
            String path = getPath();
            throw new EngineRuntimeException(t, ExceptionCode.TRANSPORT_WSI_DESERIALIZATION_ERROR, new String[]{opName, path});
        }
    }
	
	public String readContent() {
		return sR.getText();
	}
		
	public InputStream referenceAttachment(String contentId) {
		throw new RuntimeException("Not yet implemented");		
	}
	
	/**
	 * Every other StAX event, such as comments or document start and end, maps to UNKNOWN.
	 */
	private State stt2tt(int stt) {
		switch(stt) {
		case XMLStreamConstants.START_ELEMENT: return State.START_TOKEN;
		case XMLStreamConstants.END_ELEMENT: return State.END_TOKEN;
		case XMLStreamConstants.CHARACTERS: return State.CONTENT;
		}
		return State.UNKNOWN;
	}

	/**
	 * The current path through the XML file based on the token stream.
	 * @return A String path string.
	 */
	public String getPath() {		
		int size = pathSize;
		if (size == 0)
			return "";
		
		// Starting capacity allows about 32 characters per level.
		StringBuffer buffer = new StringBuffer(size * 32);
		for (int i = 0; i < size; i++) {
			if (buffer.length() > 0)
				buffer.append('/');
			PathItem pI = (PathItem) path.get(i);
			buffer.append(pI.getElementName());
			String classId = pI.getClassId();
			// The identifiers are shown only when a classId is present. For a, then b with classId
			// C and objectId O, the result is "a/b[C,O]".
			String objectId = classId == null ? null : pI.getObjectId();
			if (objectId != null) {
				buffer.append('[').append(classId).append(',').append(objectId).append(']');
			}
		}
		
		return buffer.toString();
	}
	
	private static class PathItem {
		private String classId;
		private String objectId;
	    private String elementName;			
		public PathItem() {}
		public PathItem(String elementName, String classId, String objectId) {
			this.elementName = elementName;
			this.classId = classId;
			this.objectId = objectId;
		}
		private String getElementName() {
			return elementName;
		}
		private String getClassId() {
			return classId;
		}
		private String getObjectId() {
			return objectId;
		}
		private void setElementName(String elementName) {
			this.elementName = elementName;
		}
		private void setClassId(String classId) {
			this.classId = classId;
		}
		private void setObjectId(String objectId) {
			this.objectId = objectId;
		}
	}

	/**
	 * Entries are reused between elements; only the first pathSize of them are live.
	 */
	private final ArrayList path = new ArrayList();
	private int pathSize = 0;
	private final boolean trace;

	private void pushToken(PathItem item) {
		PathItem pathToken;
		// The list grows only when the stack is deeper than it has ever been; otherwise the stale
		// entry at pathSize is overwritten.
		if (pathSize == path.size()) {
			pathToken = new PathItem();
			path.add(pathToken);
		} else
			pathToken = (PathItem) path.get(pathSize);
		pathSize++;
		pathToken.setClassId(item.getClassId());		
		pathToken.setObjectId(item.getObjectId());
		pathToken.setElementName(item.getElementName());		
	}
	
	private void popToken() {
		if (pathSize == 0)
			throw new IndexOutOfBoundsException();
		// Popping only lowers the count, and the entry stays in place for the next push to reuse.
		pathSize--;
	}
	
	private void trace() {
		State currentState = currentState();
		String type = currentState.toString();
		StringBuffer buffer = new StringBuffer(32);
		// The message has the form "token=START_TOKEN name=b depth=1"; name is left out for
		// content and unknown tokens.
		buffer
			.append("token=").append(type);
		if (currentState == State.START_TOKEN || currentState == State.END_TOKEN)
			buffer.append(" name=").append(getLocalName());

		buffer.append(" depth=").append(depth());
		logger.traceDetail(buffer);
	}
	
	/**
	 * ImportTokenReader does not support input cloning.
	 * @return false
	 */
	public boolean canClone() {
	    return false;
	}

    /**
     * ImportTokenReader does not support cloning at this time.
     * 
     * @throws UnsupportedOperationException
     */
    public void startCloning(OutputStream cloneToStream) {
        throw new UnsupportedOperationException(getClass().getName() + 
                " doesn't support input cloning.");
    }

    /**
     * ImportTokenReader does not support cloning at this time.
     * 
     * @throws IllegalStateException
     */
    public void stopCloning() {
        throw new IllegalStateException(getClass().getName() +
                " is not doing input cloning.");
    }
}
