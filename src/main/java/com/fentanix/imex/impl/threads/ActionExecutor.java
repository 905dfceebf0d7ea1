package com.fentanix.imex.impl.threads;

import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.J2EEUtil;
import com.fentanix.apiimpl.util.SubSystem;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

public class ActionExecutor implements Runnable {

	private static BaseLogger debugTrace = BaseLogger.getBaseLogger(ActionExecutor.class, SubSystem.API);
	private PrivilegedExceptionAction pea;
	/**
	 * A field initializer runs in the constructing thread, so this is the creator's subject, not
	 * that of the thread that later calls run.
	 */
	private Subject sub = getCurrentSubject();

	public ActionExecutor(PrivilegedExceptionAction pea) {
		super();
		this.pea = pea;
	}

	public void run() {

		if(debugTrace.isDetailTraceEnabled()) {
    		debugTrace.traceDetail("Execution of:" + pea.getClass().getName() + " as:" + (sub!=null?sub:"null") + " is starting");
    	}
		
		// sub is null when neither the user context nor the container supplied a subject.
		J2EEUtil.getInstance().doAs(sub, pea);	
				
	}

	/**
	 * Get the current subject from a UserContext object.
	 * If none exists in the UserContext, then get it from the J2EE environment.
	 * @return the Subject object
	 */	
	Subject getCurrentSubject() {
		
		Subject sub = UserContext.get().getSubject();
		
		if (sub == null) {
			sub = J2EEUtil.getInstance().getCurrentSubject(); 
		}
		
		return sub;
	}
}
