package com.fentanix.imex.impl;

import com.fentanix.api.meta.PropertyDescriptionObject;

/**
 * Follows the child and parent components of component relationship objects.
 */
public class ComponentRelationshipFollower extends RelationshipFollower {

	/**
	 * Check if we need to include child / parent components.
	 * 
	 * @param pdo
	 *            {@inheritDoc}
	 * @return True if include options conditions are met.
	 */
	@Override
	protected boolean shouldFollow(PropertyDescriptionObject pdo) {
		// ChildComponent and ParentComponent are followed only with COMPOUND_DOCUMENTS set,
		// matched case-insensitively. Otherwise the base rule decides.
		if (incOpts
				.isSet(com.fentanix.imex.manifest.IncludeOptions.IncludeOption.COMPOUND_DOCUMENTS)
				&& (pdo.get_SymbolicName().equalsIgnoreCase("ChildComponent") || pdo
						.get_SymbolicName().equalsIgnoreCase("ParentComponent"))) {
			return true;
		} else {
			return super.shouldFollow(pdo);
		}
	}
}
