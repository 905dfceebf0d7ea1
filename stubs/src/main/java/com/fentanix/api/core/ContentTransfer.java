// Stand-in for the repository host's ContentTransfer: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import java.io.InputStream;

/**
 * A content element carrying the content data itself.
 */
public interface ContentTransfer extends ContentElement {

    void setCaptureSource(InputStream source);

    void set_ContentType(String contentType);

    void set_RetrievalName(String retrievalName);
}
