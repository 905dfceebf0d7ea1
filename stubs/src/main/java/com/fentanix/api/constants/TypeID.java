// Stand-in for the repository host's TypeID: written from the imex code's calls; not the real host.
package com.fentanix.api.constants;

/**
 * The data type of a property. imex names only the type (as the return type of
 * PropertyDescription.get_DataType in its own implementation), so the stand-in has no constants.
 */
public final class TypeID {
}
