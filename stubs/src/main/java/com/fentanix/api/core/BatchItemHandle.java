// Stand-in for the repository host's BatchItemHandle: written from the imex code's calls; not the real host.
package com.fentanix.api.core;

import com.fentanix.api.exception.EngineRuntimeException;

/**
 * One item of a retrieving or updating batch: the object and the exception it ended with, if any.
 */
public interface BatchItemHandle {

    EngineRuntimeException getException();

    IndependentObject getObject();

    boolean hasException();
}
