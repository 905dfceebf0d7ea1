/*
 * Swaps security principal references between name strings and principal objects during export and
 * import, and prunes inherited entries from permission lists. On export, the Owner,
 * DefaultInstanceOwner and GranteeName strings are replaced with principals looked up by
 * getPrincipal. Lookups share a static name-to-principal cache and a not-found set with every
 * caller. On import, each of those principal values is turned back into its Name, or its ShortName
 * when Name is absent. The one instance is obtained through getInstance.
 */
package com.fentanix.imex.impl;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.SpecialPrincipal;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.property.PropertyString;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityPropertyHandler
{
    private static BaseLogger debugTrace = BaseLogger.getBaseLogger(SecurityPropertyHandler.class, SubSystem.API);
    /**
     * Maps a principal name string to the principal fetched for it; getPrincipal hands out a clone
     * of an entry rather than the entry itself.
     */
    static ConcurrentHashMap cache = new ConcurrentHashMap(2056);
    /**
     * Names that must not or could not be fetched; a later lookup of any of them returns null at
     * once, with no server round trip.
     */
    static Set notFound = Collections.synchronizedSet(new HashSet(1024));

    private static final String SID_PREFIX = "S-";

    private static PropertyFilter securityPrincipalFilter = new PropertyFilter();
    /**
     * Fetched principals carry only Id, Name, ShortName and DisplayName, which covers both the
     * Name and the ShortName lookups that onImport uses.
     */
    static
    {
        securityPrincipalFilter.addIncludeProperty(0, null, null, "Id", null);
        securityPrincipalFilter.addIncludeProperty(0, null, null, "Name", null);
        securityPrincipalFilter.addIncludeProperty(0, null, null, "ShortName", null);
        securityPrincipalFilter.addIncludeProperty(0, null, null, "DisplayName", null);
    }

    // The template ACE's (those granted at the security template level) will not be exported by default.
    // These may be saved for completeness by setting the following to true.
    final static boolean exportSTACEs = ConfigValueLookup.getValueAsBoolean("com.fentanix.imex.exportSecurityTemplateACEs", false);
    
    /**
     * The instance holds no fields of its own; all lookup state is static and shared.
     */
    private static SecurityPropertyHandler singleton = new SecurityPropertyHandler();
    
    public static SecurityPropertyHandler getInstance()
    {
        return singleton;
    }

    private SecurityPropertyHandler() {}
    
    /**
     * True only for the three names this class rewrites; Permissions is also edited by onExport
     * but is not reported here. A null name throws NullPointerException from equals.
     */
    public boolean isSecurityProperty(String propName)
    {
        if (propName.equals("Owner") ||  propName.equals("GranteeName") || propName.equals("DefaultInstanceOwner") )
            return true;
        return false;
    }
    
    /**
     * An absent property becomes null, and instanceof is false for null, so missing or valueless
     * properties are left alone.
     */
    public void onExport(Connection conn, Properties props)
    {
        Property owner = (props.isPropertyPresent("Owner")) ? props.get("Owner") : null;
        Property defaultInstanceOwner = (props.isPropertyPresent("DefaultInstanceOwner")) ? props.get("DefaultInstanceOwner") : null;
        Property grantee = (props.isPropertyPresent("GranteeName")) ? props.get("GranteeName") : null;
        Property perms = (props.isPropertyPresent("Permissions")) ? props.get("Permissions") : null;
        
        if (owner instanceof PropertyString && owner.getState() == PropertyState.VALUE)
            onExport(conn, props, owner);
        if (defaultInstanceOwner instanceof PropertyString && defaultInstanceOwner.getState() == PropertyState.VALUE)
            onExport(conn, props, defaultInstanceOwner);
        if (grantee instanceof PropertyString && grantee.getState() == PropertyState.VALUE)
            onExport(conn, props, grantee);
        if (perms != null)
        {
            // Entries are removed through the iterator, which edits the list held in props and
            // avoids a ConcurrentModificationException. For example, with one parent, one direct
            // and one template ACE and the flag false, only the direct ACE remains.
            AccessPermissionList apl = (AccessPermissionList)perms.getDependentObjectListValue();
            Iterator it = apl.iterator();
            while (it.hasNext())
            {
                AccessPermission ap = (AccessPermission)it.next();
                if (ap.get_PermissionSource() == PermissionSource.SOURCE_PARENT)
                    it.remove();
                else if (ap.get_PermissionSource() == PermissionSource.SOURCE_TEMPLATE)
                {
                    // Template ACEs are kept only when com.fentanix.imex.exportSecurityTemplateACEs
                    // is true.
                    if (exportSTACEs)
                    {
                        if (debugTrace.isDetailTraceEnabled())
                            debugTrace.traceDetail("Retaining template ACE for grantee " + ap.get_GranteeName());
                    }
                    else
                    {
                        if (debugTrace.isDetailTraceEnabled())
                            debugTrace.traceDetail("Removing template ACE for grantee " + ap.get_GranteeName());
                        it.remove();
                    }
                }
            }
        }
    }
    
    /**
     * When the name is not resolved, the property keeps its string value. Otherwise the
     * principal's Name is overwritten with the exact exported string, so onImport later writes
     * back that same text.
     */
    private void onExport(Connection conn, Properties props, Property secProp)
    {
        String principalName = secProp.getStringValue();
        SecurityPrincipal sp = getPrincipal(conn, principalName);
        if (sp != null)
        {
            sp.getProperties().removeFromCache("Name");
            sp.getProperties().putValue("Name", principalName);
            props.removeFromCache(secProp.getPropertyName());
            props.putValue(secProp.getPropertyName(), sp);
        }
    }
    
    /**
     * Reverses onExport: only properties holding a principal object with a value are converted,
     * and each one is replaced by a plain string.
     */
    public void onImport(Properties props)
    {
        Property owner = (props.isPropertyPresent("Owner")) ? props.get("Owner") : null;
        Property defaultInstanceOwner = (props.isPropertyPresent("DefaultInstanceOwner")) ? props.get("DefaultInstanceOwner") : null;
        Property grantee = (props.isPropertyPresent("GranteeName")) ? props.get("GranteeName") : null;
        if (owner instanceof PropertyEngineObject && owner.getState() == PropertyState.VALUE)
        {
            String ownerName = null;
            EngineObject eo = owner.getEngineObjectValue();
            // Name is preferred because onExport sets it to the original string; ShortName is the
            // fallback.
            if (eo.getProperties().isPropertyPresent("Name"))
                ownerName = eo.getProperties().getStringValue("Name");
            else 
                ownerName = eo.getProperties().getStringValue("ShortName");
            props.putValue("Owner", ownerName);
        }
        if (defaultInstanceOwner instanceof PropertyEngineObject && defaultInstanceOwner.getState() == PropertyState.VALUE)
        {
            String ownerName = null;
            EngineObject eo = defaultInstanceOwner.getEngineObjectValue();
            if (eo.getProperties().isPropertyPresent("Name"))
                ownerName = eo.getProperties().getStringValue("Name");
            else 
                ownerName = eo.getProperties().getStringValue("ShortName");
            props.putValue("DefaultInstanceOwner", ownerName);
        }
        if (grantee instanceof PropertyEngineObject && grantee.getState() == PropertyState.VALUE)
        {
            String granteeName = null;
            EngineObject eo = grantee.getEngineObjectValue();
            if (eo.getProperties().isPropertyPresent("Name"))
                granteeName = eo.getProperties().getStringValue("Name");
            else 
                granteeName = eo.getProperties().getStringValue("ShortName");
            props.putValue("GranteeName", granteeName);
        }
    }
    
    /**
     * Lookup order is cache, then the not-found set, then the SID and special-principal check, and
     * only then a server fetch.
     */
    private SecurityPrincipal getPrincipal(Connection conn, String name)
    {
        SecurityPrincipal sp = null;

        // A failure here is printed and treated as a cache miss. A null name makes
        // ConcurrentHashMap.get throw, and that exception is caught, but name.startsWith below
        // then throws.
        try
        {
            sp = (SecurityPrincipal) cache.get(name);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (sp == null)
        {
            if (notFound.contains(name))
            {
                return null;
            }
            // Names starting with "S-" or matching a SpecialPrincipal are never fetched. They are
            // recorded as not found, so onExport leaves them as strings.
            if (name.startsWith(SID_PREFIX) || SpecialPrincipal.getInstanceFromString(name) != null )
            {
                notFound.add(name);
                return null;
            } else
            {
                try
                {
                    sp = Factory.SecurityPrincipal.fetchInstance(conn, name, securityPrincipalFilter);
                    cache.put(name, sp);
                } catch (EngineRuntimeException ere)
                {
                    if (debugTrace.isDetailTraceEnabled())
                        debugTrace.traceDetail(Exceptions.printStackTrace(ere));
                    // Only object-not-found is remembered. Any other engine error reaches the
                    // caller, and because the name was neither cached nor recorded, it is fetched
                    // again next time.
                    if (ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
                    {
                        notFound.add(name);
                        return null;
                    }
                    else
                        throw ere;
                }
            }
        }
        // A clone is returned instead of the cached instance because onExport rewrites the
        // returned principal's Name. This cast assumes that fetched principals are
        // EngineObjectImpl instances.
        return (SecurityPrincipal)((EngineObjectImpl)sp).clone();
    }
}
