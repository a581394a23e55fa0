/*
 * Runs one shell command through su by writing the command and an exit line to the root shell's
 * input, then waits for the shell to end and reports success only when its exit value is 0.
 */
package com.lanviren.cloudscan.adblock;

import android.util.Log;

import java.io.DataOutputStream;

public class RootManager {

	private static final String TAG = "RootManager";
	
	public static boolean RootCommand(String command) {
        Process process = null;
        DataOutputStream os = null;
        int cmdrslt = 1;
        try{
        	process = Runtime.getRuntime().exec("su");
        	os = new DataOutputStream(process.getOutputStream());
        	os.writeBytes(command+"\n");
        	// Without exit, the su shell would keep reading input and waitFor would not return.
        	os.writeBytes("exit\n");
        	os.flush();
        	process.waitFor();
        }catch(Exception e){
        	Log.d(TAG, "ROOT ERE:" + e.getMessage());
        	// any failure counts as unsuccessful, regardless of the exit value
        	return false;
        }finally{
        	try{
        		// cmdrslt starts at 1, so if reading the exit value fails, the result is false.
        		cmdrslt = process.exitValue();
        		if(os != null){
        			os.close();
        		}
        		process.destroy();
        	}catch (Exception e) {
        		Log.d(TAG, "ROOT ERE:" + e.getMessage());
        	}
        }  
		return cmdrslt==0;  
	}
}
