// Stand-in for the repository host's CmChangePreprocessorDefinition: written from the imex code's calls; not the real host.
package com.fentanix.api.admin;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.events.CmChangePreprocessorAction;

/**
 * The attachment of a change preprocessor action to a class definition (a dependent object).
 */
public interface CmChangePreprocessorDefinition extends EngineObject {

    CmChangePreprocessorAction get_ChangePreprocessorAction();
}
