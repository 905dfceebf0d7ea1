// Stand-in for the repository host's ContentTransferImpl: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ContentTransfer;

import java.io.InputStream;

/**
 * A content element holding bytes (dependent object). Its Content is a capture stream until
 * the owner is saved; the store keeps the bytes.
 */
public class ContentTransferImpl extends EngineObjectImpl implements ContentTransfer {

    public ContentTransferImpl(ObjectReferenceBase reference, String className, String[] superClasses, Connection connection) {
        super(reference, className, superClasses, connection);
    }

    public void setCaptureSource(InputStream source) {
        getPropertiesImpl().putObjectValue("Content", source);
    }

    public String get_ContentType() {
        return getProperties().getStringValue("ContentType");
    }

    public void set_ContentType(String contentType) {
        getPropertiesImpl().putValue("ContentType", contentType);
    }

    public void set_RetrievalName(String retrievalName) {
        getPropertiesImpl().putValue("RetrievalName", retrievalName);
    }

    public Integer get_ElementSequenceNumber() {
        return getProperties().getInteger32Value("ElementSequenceNumber");
    }
}
