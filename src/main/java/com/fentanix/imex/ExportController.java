package com.fentanix.imex;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.imex.manifest.IncludeOptions;

import java.util.ArrayList;

/**
 * The <code>ExportController</code> callback allows an implementating class to regulate and
 * track the state of the export.  The <code>ExportController</code> has callbacks that are called
 * before an object is exported and after an object is exported.  Additionally there are callbacks that
 * indicate when an object fails and when a property is being processed.
 */
public interface ExportController
{
    /**
     * This method is called before an object is exported and allows an implementating class to
     * veto exporting of the object, edit the properties/propertyNames of the object, and/or
     * veto including of the object's contained objects, versions and/or content.
     * @param obj - The object about to be exported.
     * @param propertyNames - This ArrayList contains the object's property names.  An
     * implementating class is allowed to edit the object's propertyNames - adding and removing from it.
     * @param incl - This IncludeOptions object contains the export options for the object's
     * contained objects, versions and content.
     * @return - whether the object is to be exported.
     */
    boolean preWrite(IndependentObject obj, ArrayList propertyNames, IncludeOptions incl);

    /**
     * This method is called after an object is exported.
     * @param obj - The object that was just exported.
     */
    void postWrite(IndependentObject obj);

    /**
     * This method allows an implementating class to end the export.
     * @param total - The total number of actions acted upon in the export so far.
     * @return - true: stop export, false: continue export.
     */
    boolean shouldStop(long total);

    /**
     * This method is called whenever an exception is thrown attempting to export
     * an object.
     * @param obj - The object that failed to be exported.
     * @param e - The exception that was thrown.
     * @return - true: stop export, false: continue export.
     */
    boolean failure(IndependentObject obj, EngineRuntimeException e);

    /**
     * The export algo that serializes FileNet objects will call this method whenever
     * a property is serialized.  If property serialization is to be cancelled, then
     * this method should return true and no data will be serialized for the property.
     * @param eo - The engine object containing the property to be serialized.
     * @param cd - The engine object's class description.
     * @param pd - The property's description
     * @return true to cancel serialization of the property, otherwise false.
     */
    boolean preProcessProperty(EngineObject eo, ClassDescription cd, PropertyDescription pd);
}
