package com.weldero.monorail.tools.testtools;

import java.io.File;
import java.io.IOException;

/**
 * Runs a fixed external decompressor on one fixed input and reports whether the fixed output file
 * exists.
 */
public class ExecuteDecompress {
	
	public static void main(String[] args){
		
		//Create ProcessBuilder and Specify the program/command to call, with its arguments
		ProcessBuilder Dcompress = new ProcessBuilder("C:\\Softwares\\Decompress\\Decompress.exe", "C:\\Softwares\\Decompress\\Corrupt Files\\08.pdf", "C:\\Softwares\\Decompress\\Corrupt Files\\test-08.pdf");

		try {
			//Start executing the external program
			Process p = Dcompress.start();
			//Wait for the process to complete before proceeding further
			int retVal = p.waitFor();
			//Return value of the external program to be inspected
			if(retVal == 0){
				System.out.println("Return Value: "+retVal);
			}
			//File to check whether decompression has been successfully completed
			File f = new File("C:\\Softwares\\Decompress\\Corrupt Files\\test-08.pdf");
			if(f.exists()){
				System.out.println("Decompression Successfull!: "+f.getAbsolutePath());
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

}
