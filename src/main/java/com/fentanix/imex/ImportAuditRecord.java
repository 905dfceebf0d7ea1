package com.fentanix.imex;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * <pre>
 * The ImportAuditRecord class is a data storage class for holding a source
 * object and the respective source's original value when an object is to be 
 * updated.
 * @see ImportOptions.ImportOption#AUDIT_ONLY
 * @see ImportOptions.ImportOption#AUDIT_WITH_IMPORT
 * 
 *  <p> 
 * <u>Fields</u><br />
 * <table BORDER CELLSPACING=0 CELLPADDING=1 WIDTH="90%">
 * <thead>
 *     <tr>
 *       <td><b>Type</b></td><td><b>Name</b></td><td><b>Description</b></td>
 *     </tr>
 * </thead>
 * <tbody>
 *     <tr>
 *       <td>String</td>
 *       <td>type</td>
 *       <td>Describes the operation type on the object: Create, Update, Skipped or Error.</td>
 *     </tr>
 *     <tr>
 *       <td>IndependentlyPersistableObject</td>
 *       <td>source</td>
 *       <td>The source object being imported.</td>
 *     </tr>
 *     <tr>
 *       <td>IndependentlyPersistableObject</td>
 *       <td>original</td>
 *       <td>The original version of the object being imported.</td>
 *     </tr>
 *     <tr>
 *       <td>IndependentlyPersistableObject</td>
 *       <td>finished</td>
 *       <td>The final state of the object after import.</td>
 *     </tr>
 *     <tr>
 *       <td>Exception</td>
 *       <td>errors</td>
 *       <td>The exception, if any, caught in the processing cycle.</td>
 *     </tr>
 * </tbody>
 * </table>
 * </pre>
 */
public class ImportAuditRecord {
	
	/**
	 * Holds "", "Create", "Update", "Skipped" or "Error". Only the constructors, setSkipped and
	 * setErrors change it.
	 */
	private String type;
	private IndependentlyPersistableObject source;
	private IndependentlyPersistableObject original;
	private IndependentlyPersistableObject finished;
	private Exception errors;
	
	/**
	 * The constructor for the ImportAuditRecord. Sets the type to an empty
	 * string and the object fields to null.
	 * 
	 */
	public ImportAuditRecord(){
		this.type = "";
		this.source = null;
		this.original = null;
		this.finished = null;
		this.errors = null;
	}
	
	/**
	 * The constructor for the ImportAuditRecord. Sets the
	 * source field to the target object source and the update
	 * type to Create.
	 * 
	 * @param source The source object being imported. 
	 */
	public ImportAuditRecord(IndependentlyPersistableObject source){
		// A record built from a source alone has no original, so its type is Create.
		this.type="Create";
		this.source = source;
		this.original = null;
		this.finished = null;
		this.errors = null;
	}
	
	/**
	 * The constructor for the ImportAuditRecord. Sets the
	 * source field and the original field to the respective
	 * target objects and the update type to Update.
	 * 
	 * @param source The source object being imported.
	 * @param original The original object before import.
	 */
	public ImportAuditRecord(IndependentlyPersistableObject source, IndependentlyPersistableObject original){
		// Supplying an original marks the record as an Update of that existing object.
		this.type="Update";
		this.source = source;
		this.original = original;
		this.finished = null;
		this.errors = null;
	}
	
	/**
	 * Sets the update type to Skipped and sets the 
	 * original to null.
	 * 
	 * @see ImportController#preProcess(com.fentanix.api.core.IndependentObject) 
	 */
	public void setSkipped(){
		// The source is kept and original is cleared. errors and finished are left unchanged.
		this.type = "Skipped";
		this.original = null;
	}
	
	/**
	 * Sets the update type to Error and the exception field
	 * to the error raised during processing.
	 * 
	 * @param errors The error raised during processing.
	 */
	public void setErrors(Exception errors){
		// Overrides any earlier type, including Skipped. The source and original are kept for the
		// audit.
		this.type = "Error";
		this.errors = errors;
	}
	
	/**
	 * Returns the update type to be performed. Value will be
	 * Create, Update, Skipped, Error or an empty string.
	 * 
	 * @return String
	 */
	public String getType(){
		return this.type;
	}
	
	/**
	 * Returns the source object being imported.
	 * 
	 * @return IndependentlyPersistableObject
	 */
	public IndependentlyPersistableObject getSource(){
		return this.source;
	}
	
	/**
	 * Returns the original version of the object being imported.
	 * 
	 * @return IndependentlyPersistableObject
	 */
	public IndependentlyPersistableObject getOriginal(){
		return this.original;
	}
	
	/**
	 * Returns the state of the object after Import has completed.
	 * 
	 * @return IndependentlyPersistableObject
	 */
	public IndependentlyPersistableObject getFinished(){
		// Stays null until setFinished is called.
		return finished;
	}
	
	/**
	 * Returns the error raised during processing.
	 * 
	 * @return Exception
	 */
	public Exception getErrors(){
		return errors;
	}
	
	/**
	 * Setter for the source field.
	 * 
	 * @param source The source object being imported.
	 */
	public void setSource(IndependentlyPersistableObject source){
		// Replaces the source without touching type. The type still reflects the constructor or
		// the last setSkipped or setErrors call.
		this.source = source;
	}
	
	/**
	 * Setter for the original object.
	 * 
	 * @param original The original object before import.
	 */
	public void setOriginal(IndependentlyPersistableObject original){
		// Setting an original here does not change type to Update. Only the two-argument
		// constructor sets that type.
		this.original = original;
	}
	
	/**
	 * Setter for the finished field.
	 * 
	 * @param finished The final state of the object after importing occurred.
	 */
	public void setFinished(IndependentlyPersistableObject finished){
		this.finished = finished;
	}
}
