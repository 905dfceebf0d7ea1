package com.fentanix.imex.impl;

import com.fentanix.api.meta.PropertyDescriptionObject;

/**
 * Implements specific following behaviors for CustomObjects.
 */
public class CustomObjectRelationshipFollower extends RelationshipFollower {

	/**
	 * Follows annotations when they are included.
	 * 
	 * @param pdo
	 *            {@inheritDoc}
	 */
	@Override
	protected boolean shouldFollow(PropertyDescriptionObject pdo) {
		// Annotations are always followed when ANNOTATIONS is set. For any other case the base
		// rule decides.
		if (incOpts
				.isSet(com.fentanix.imex.manifest.IncludeOptions.IncludeOption.ANNOTATIONS)
				&& pdo.get_SymbolicName().equalsIgnoreCase("Annotations")) {
			return true;
		}
		return super.shouldFollow(pdo);
	}

}
