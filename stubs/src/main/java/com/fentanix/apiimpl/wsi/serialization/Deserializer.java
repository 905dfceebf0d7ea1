// Stand-in for the repository host's Deserializer: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.wsi.serialization;

import com.fentanix.apiimpl.wsi.serialization.property.PropertyDeserializerCall;

/**
 * Reads a value from the context's token reader.
 */
public interface Deserializer {

    Object deserialize(PropertyDeserializerCall call, DeserializerContext context);
}
