// Stand-in for the repository host's Serializer: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.wsi.serialization;

/**
 * Writes a value through the context's token writer.
 */
public interface Serializer {

    void serialize(Object value, SerializerContext context);
}
