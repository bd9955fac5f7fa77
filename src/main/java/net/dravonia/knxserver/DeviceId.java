package net.dravonia.knxserver;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Random;

/**
 * Holds a 16-bit device id kept as hex text in the app files dir; 0 means none could be read or
 * stored.
 */
public class DeviceId implements KNXConfig {

	private short deviceId = 0;
	private Context context = null;
	
	public DeviceId(Context c) {
		context = c;
		// The stored id wins; a new one is generated only if the file has no usable line. If the
		// new id cannot be written, the id is reset to 0, so an unsaved id is never handed out.
		if (!readFromFile())
			if (!generateID())
				deviceId = 0;
	}
	
	public short getID() {
		return deviceId;
	}
	
	/**
	 * Takes the first line that parses as hex and is nonzero after the short cast. Non-hex lines
	 * are skipped, and so is "10000", which parses to 65536 and truncates to 0.
	 */
	private boolean readFromFile() {
	    BufferedReader input = null;
	    File inFile = new File(context.getFilesDir(), DEVICEID_FILENAME);
	    boolean result = false;
	    short tmpID = 0;

	    try {
	          input = new BufferedReader(new FileReader(inFile));
	          String line = null; // not declared within while loop
	          int idVal = 0;
	          boolean found = false;
	          
	          /*
	           * readLine is a bit quirky : it returns the content of a line
	           * MINUS the newline. it returns null only for the END of the
	           * stream. it returns an empty String if two newlines appear in
	           * a row.
	           */
	          while (( line = input.readLine()) != null){
	        	  line = line.trim();
	        	  try {
	        		  idVal = Integer.parseInt(line, 16);
	        	  }
	        	  catch (Exception e) {
	        		  idVal = 0;  // no integer
	        		  continue;
	        	  }
	        	  // Keeps the low 16 bits, so values above 7fff turn negative.
	        	  tmpID = (short)idVal;
	        	  if (tmpID != 0) {
	        		  found = true;
	        		  break;
	        	  }
	          }
	          if (found){
	        	  deviceId = tmpID;
	        	  result = true;
	          }
	          else {
	        	  Log.e(TAG, "No valid deviceID found in file " + inFile.toString());
	          }
	       }catch (Exception ex){
	         Log.e(TAG, "Error reading deviceId from file " + inFile.toString());
	       } 
	       finally {
	         if (input != null){
	           try {
	             input.close();
	           } 
	           catch (IOException ex){
	           }
	         }
	       }
	    
	    return result;
	}
	
	private boolean writeToFile(String filename, short id) {
		
		  BufferedWriter output = null;
		  boolean result = false;
		  String hexstr = null;

		  if (context != null && deviceId != 0) {
		  		// The mask keeps a negative short at four hex digits, e.g. (short)0x8001 becomes
		  		// "8001", not "ffff8001".
		  		hexstr = Integer.toHexString(0xffff & id);
		  		File outFile = new File(context.getFilesDir(), filename);

			    try {
			    	//FileWriter always assumes default encoding is OK!
			    	output = new BufferedWriter(new FileWriter(outFile));
			    	output.write(hexstr);
			    	output.newLine();
					result = true;
			 
			    }
			    catch (Exception ex){
			    	Log.e(TAG, "write to file " + outFile + " failed!");
			    } 
			    finally {
			    	if (output != null){
			    		try {
			    			output.close();
			    		} catch (IOException ex){
			    			result = false; // the buffered id did not reach the file
			    		}
			    	}
			    }
		  }
	    
	    return result;		
	}

	private boolean generateID() {
		
		/* generate a new ID and try to store it in the file */
	      Random generator = new Random();
	      short tmpId = 0;
	      boolean result = true;
	      
	      while (tmpId == 0) {
	    	  // nextInt(32768) yields 0..32767, so the id is never negative and the loop only
	    	  // rejects 0.
	    	  tmpId = (short) generator.nextInt(32768);
	      }
	      // Must be set before writeToFile, which refuses to write while this field is 0.
	      deviceId = tmpId;

		  if (!writeToFile(DEVICEID_FILENAME, tmpId)) {
			  Log.e(TAG, "generateID write failed");
			  result = false;
		  }

	      return(result);
		
	}
}
