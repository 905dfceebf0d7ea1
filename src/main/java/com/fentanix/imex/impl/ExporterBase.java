package com.fentanix.imex.impl;

/**
 * Base class for all exporters
 */
public class ExporterBase 
{
	/**
	 * This holds the shared export state, such as options, writer, controller and counters, for
	 * subclasses.
	 */
	protected ExportContext exportContext = null;
	
	protected ExporterBase(ExportContext exportContext)
	{
		this.exportContext = exportContext;
	}
}
