/*
 * Checked exception DebugShell throws when the user types exit.
 */
package com.weldero.monorail.tools.transform.shell;

public class DebugShellExitException extends Exception 
	{
	public DebugShellExitException(String msg)
	    {
	    super(msg);
	    }
	}
