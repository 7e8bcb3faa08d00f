/*
 * Implements a type transform by delegating each step to functions in a script. init builds its
 * own ScriptFactory rather than the shared instance, compiles the libraries and then the transform
 * file, asks the script for the old and new type names, binds globals and calls
 * initStandardObjects. The applyTypeTransform variants bind the current document and call
 * transform or transformCombo. deInit calls an optional deInit function. Script failures come back
 * as a false result rather than an exception.
 */
package com.weldero.monorail.tools.transform;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.tools.transform.shell.DebugShell;

import org.apache.logging.log4j.LogManager;

public class ScriptMapping implements ITypeTransform {
	String oldTypeName;
	String newTypeName;
	
	DebugShell dsh;
	ScriptFactory scrf;

	/**
	 * Both init phases replace any error with a generic ValueMapperException after printing the
	 * stack trace.
	 */
	public void init(String[] libraries, String filename, EMAFactory f) throws ValueMapperException {
		boolean bOK=true;
	
		try {
			scrf = new ScriptFactory();
			scrf.init();
			if (libraries != null ) {
				for (String libName: libraries) {
					// Every library is compiled even after one fails, so all compile errors are
					// printed before the abort.
					if (!scrf.compileScript(libName)) bOK=false;
				}
			}	
			// The non-short-circuit &= still compiles the main file when a library has already
			// failed.
			bOK&=scrf.compileScript(filename);
			
			if (!bOK) throw new ValueMapperException("Errors during compilation - transform aborted");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ValueMapperException("Error initializing ScriptFactory!");
		}
		
		try {
			// Must follow compilation, because these functions are defined by the scripts just
			// loaded.
			oldTypeName=(String)scrf.invokeFunction("getOldTypeName");
			newTypeName=(String)scrf.invokeFunction("getNewTypeName");
			scrf.setInternalFactoryObject(f);
			dsh = new DebugShell(this);
			scrf.put("debugShell",dsh);
			// With no EMAFactory, scripts see db as null until the four-argument
			// applyTypeTransform binds one.
			scrf.put("db",f == null ? null : f.getDB());
			scrf.put("logger",LogManager.getLogger(this.getClass()));
			scrf.invokeFunction("initStandardObjects");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ValueMapperException("Error initializing ScriptFactory!");
		}		
		
		
	}

	public String getOldTypeName() {
		return oldTypeName;
	}

	public String getNewTypeName() {
		return newTypeName;
	}

	public boolean applyTypeTransform(DB db, DBObject dbo, boolean bRepeating) {
		boolean ok=true;
		scrf.put("dbo",dbo);
	
		try {
			// The flag reaches the script as the string "true" or "false", not as a boolean.
			scrf.invokeFunction("transform", (bRepeating ? "true" : "false") );
		} catch (Exception exc) {
			exc.printStackTrace();
			ok=false;
		}
		return ok;
	}

	public boolean hasNameChange() {
		// Valid only after init, since the names are null before it.
		return !oldTypeName.equals(newTypeName);
	}

	public boolean hasMultipleTargets() {
		// A comma in the new type name is read as several target types.
		return newTypeName.contains(",");
	}

	public void deInit() {
		try {
			scrf.invokeFunction("deInit");
		} catch (NoSuchMethodException nsmexc) {
			// can be ignored as deInit is optional
			LogManager.getLogger(this.getClass()).info("Javascript transformation w/o deInit() function");
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	@Override
	public boolean applyTypeTransform(DB db, DBObject dbo, RepeatingAttributeSet rptg, boolean bRepeating) {
		boolean ok=true;
		// Rebinds db and logger on every call, so the script uses the caller's database rather
		// than the one bound in init.
		scrf.put("db",db);
		scrf.put("dbo",dbo);
		scrf.put("rptg", rptg);
		scrf.put("logger",LogManager.getLogger(this.getClass()));		
		
		try {
			scrf.invokeFunction("transformCombo");
		} catch (Exception exc) {
			exc.printStackTrace();
			ok=false;
		}
		return ok;		
	}

	
	/**
	 * Runs any named script function with the same bindings as transformCombo.
	 */
	public boolean applyTestMethod(DB db, DBObject dbo, RepeatingAttributeSet rptg, String methodName) {
		boolean ok=true;
		scrf.put("db",db);
		scrf.put("dbo",dbo);
		scrf.put("rptg", rptg);
		scrf.put("logger",LogManager.getLogger(this.getClass()));		
		
		try {
			scrf.invokeFunction(methodName);
		} catch (Exception exc) {
			exc.printStackTrace();
			ok=false;
		}
		return ok;
		
	}
}
