/*
 * Interactive console breakpoint for a transform: run prints a message and reads commands from
 * standard input until continue or end of input, letting the user print or change the current
 * object, show factory counts, or exit. Exiting throws DebugShellExitException so the caller can
 * stop; unknown commands are ignored.
 */
package com.weldero.monorail.tools.transform.shell;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.tools.transform.ScriptMapping;

import java.util.Scanner;

public class DebugShell 
	{
	private static final String CMD_PROMPT = "TxShell> ";
	ScriptMapping sm;
	/**
	 * One Scanner serves every run call on this shell.
	 */
	Scanner in = new Scanner(System.in);
	
	public DebugShell(ScriptMapping sm)
		{
		this.sm = sm;
		}
	
	public void run(String msg, EMAFactory f, DB db, DBObject dbo, RepeatingAttributeSet rptg) throws DebugShellExitException
		{
		String cmd;
	
		System.out.println("Breakpoint: " + msg);
		// getNextCommand returns null when input ends, which leaves the loop just like continue.
		while((cmd = getNextCommand(CMD_PROMPT)) != null)
			{
			if(cmd.equalsIgnoreCase("c") || cmd.equalsIgnoreCase("continue"))
				{
				break;
				}
			else if(cmd.equalsIgnoreCase("p") || cmd.equalsIgnoreCase("print"))
				{
				printCurrentObject(dbo, rptg);
				}
			else if(cmd.startsWith("set"))
				{
				setValue(cmd, dbo, rptg);
				}
			else if(cmd.equalsIgnoreCase("s") || cmd.equalsIgnoreCase("stats"))
				{
				showFactoryStats(f);
				}
			else if(cmd.equalsIgnoreCase("x") || cmd.equalsIgnoreCase("exit"))
				{
				throw new DebugShellExitException("Clean Exit");
				}
			}
		}

	private void setValue(String cmd, DBObject dbo, RepeatingAttributeSet rptg)
		{
		// Expects "set attr=value": "set title=abc" gives p1 = 9, attr "title" and value "abc";
		// with no "=" at index 4 or later the command does nothing.
		int p1 = cmd.indexOf("=");
		if(p1 < 4)
			{
			return;
			}
		String attr = cmd.substring(4, p1).trim();
		String value = cmd.substring(p1 + 1).trim();
		// A bracketed value such as "[a,b]" clears that repeating attribute's list, then puts the
		// inner text "a,b" as given.
		if(value.startsWith("["))
			{
			value = value.substring(1, value.length() - 1);
			rptg.truncateValueList(attr);
			rptg.put(attr, value);
			}
		else
			{
			dbo.put(attr, value);
			}		
		}
	
	private void showFactoryStats(EMAFactory f)
		{
		System.out.println("EMAFactory Statistics:");
		System.out.println("ACL(s): " + f.getAclCount());
		System.out.println("Document(s): " + f.getDocCount());
		System.out.println("Folder(s): " + f.getFolderCount());
		System.out.println("Group(s): " + f.getGroupCount());
		System.out.println("Relation(s): " + f.getRelationCount());
		}

	private void printCurrentObject(DBObject dbo, RepeatingAttributeSet rptg)
		{
		for(String key : dbo.keySet())
			{
			System.out.println(key + ": " + dbo.get(key));
			}
		System.out.println(rptg.toString());
		}

	private String getNextCommand(String prompt)
		{
		System.out.print(prompt);
		return in.hasNextLine() ? in.nextLine() : null;
		}
	}
