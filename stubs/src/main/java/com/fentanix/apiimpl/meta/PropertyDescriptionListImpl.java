// Stand-in for the repository host's PropertyDescriptionList implementation: written from the imex code's calls; not the real host.
package com.fentanix.apiimpl.meta;

import com.fentanix.api.collection.PropertyDescriptionList;

import java.util.ArrayList;

/**
 * The property descriptions of a class description, in the order of its property definitions.
 */
public class PropertyDescriptionListImpl extends ArrayList implements PropertyDescriptionList {
}
