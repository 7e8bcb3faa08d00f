/*
 * Wraps a JSR-223 script engine looked up by the name "javascript". init creates the engine,
 * exposes this object to scripts as objectFactory, and compiles and evaluates transformLibrary.js
 * from the classpath. Further files loaded with compileScript define functions in the same engine,
 * and invokeFunction then calls them by name. getInstance builds one shared instance lazily, but
 * callers may also construct their own and call init. put and setInternalFactoryObject bind Java
 * objects as script globals.
 */
package com.weldero.monorail.tools.transform;

import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.util.Utility;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ScriptFactory {

	ScriptEngineManager manager;
	ScriptEngine engine;
	Compilable compEngine;
	Invocable inv;
	EMAFactory f;
	
	/**
	 * Assigned only after init succeeds, so a failed init leaves it null and the next getInstance
	 * call tries again.
	 */
	static ScriptFactory instance = null;
	
	public boolean init() {
		manager = new ScriptEngineManager();
		engine = manager.getEngineByName("javascript");
		// The engine must support both Compilable and Invocable; compileScript and invokeFunction
		// rely on these casts.
		compEngine = (Compilable)engine;
		inv = (Invocable)engine;
		engine.put("objectFactory",this);
		
		return compileScript(Utility.findFileInClasspath("transformLibrary.js"));
	}
	
	public static ScriptFactory getInstance() throws ValueMapperException {
		if (instance==null) {
			ScriptFactory sf = new ScriptFactory();
			if (!sf.init()) throw new ValueMapperException("Error initializing ScriptFactory!");
			instance = sf;
		}
		return instance;
	}
	
	/**
	 * Evaluating the compiled script once runs its top-level code, so its function definitions
	 * become callable through invokeFunction. A missing file or a script error returns false.
	 */
	public boolean compileScript(String scriptFile) {
		boolean retcode=true;
		try (FileReader reader = new FileReader(scriptFile)) {
			CompiledScript scr = compEngine.compile(reader);
			scr.eval();
		} catch (FileNotFoundException e) {
			System.err.println("Error compiling/executing script file: "+scriptFile);
			e.printStackTrace();
			retcode=false;
		} catch (ScriptException e) {
			System.err.println("Error compiling/executing script file: "+scriptFile);
			e.printStackTrace();
			retcode=false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retcode;
	}
	
	/**
	 * Logs and rethrows script failures. A missing "deInit" is not logged, because ScriptMapping
	 * treats that function as optional.
	 */
	public Object invokeFunction(String functionName, Object ... args) throws NoSuchMethodException,ScriptException {
		try {
			return inv.invokeFunction(functionName,args);
		} catch (NoSuchMethodException e) {
			if (!functionName.equals("deInit")) System.err.println("Error executing method: "+functionName);
			throw e;
		} catch (ScriptException e) {
			System.err.println("Error executing method: "+functionName);
			e.printStackTrace();
			throw e;
		}
	}
	
	public void put(String varName, Object var) {
		engine.put(varName,var);
	}
	
	/**
	 * Lets scripts create Java objects by class name through the no-argument constructor; any
	 * failure prints a stack trace and returns null.
	 */
	public Object newObject(String className) {
		Class clz;
		try {
			clz = Class.forName(className);
			return clz.newInstance();
		} catch (Exception exc ) {
			exc.printStackTrace();
		}
		
		return null;
	}
	

	public void setInternalFactoryObject(EMAFactory f) {
		this.f = f;
		engine.put("apiFactory",f);
	}
	
	/**
	 * Requires setInternalFactoryObject to have run first, since f is otherwise null.
	 */
	public void closeAPIFactory() {
		f.close();
	}
}
