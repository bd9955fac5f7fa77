/*
 * Copies the default SharedPreferences to and from a text file in the app's files directory, one
 * 'key = value' line per preference. Reading updates only keys that already exist in the
 * preferences and converts each value to the type already stored under that key; all changes are
 * committed in one batch. Writing rewrites the whole file from getAll. The class also parses the
 * stored HTTP port that MainActivity uses to build local URLs.
 */
package net.dravonia.knxserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

public class SettingsHandler implements KNXConfig {

	private SharedPreferences sharedPreferences = null;
	private Context context = null;
	public SettingsHandler(Context context) {
		this.context  = context; 
	   	sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public void readSettingsFromFile() {
		readSettingsFromFile(DEFAULTSETTINGSFILE);
	}

	/**
	 * The port is read as a string preference; a missing or non-numeric value gives 0.
	 */
	public int getHttpPort() {
		int http_port = 0;
		String s = sharedPreferences.getString(_HTTP_PORT, null);
		
		Log.v(TAG, "sharedPreferences getHttpPort(): " + s);
		
		if(s != null) {
			try {
				http_port = Integer.parseInt(s);
			} catch (NumberFormatException e) {			
			}
		}
		return http_port;
	}
	
	public void readSettingsFromFile(String filename) {
		BufferedReader reader = null;
		SharedPreferences.Editor editor = null;
		try {
			editor = sharedPreferences.edit();		
			File ifile = new File(context.getFilesDir(), filename);
			// A missing file leaves the preferences untouched; the finally block still commits the
			// empty editor.
			if (!ifile.exists()) {
				Log.w(TAG, "File not found: " + ifile.getAbsolutePath());
			    return;			
			}
			reader = new BufferedReader(new FileReader(ifile));    	
	    	String line = null;
	    	while((line = reader.readLine()) != null) {
	    		// Limit -1 keeps trailing empty fields, so 'name =' splits into two parts with an
	    		// empty value, which is skipped below.
	    		String[] splited = line.split("=", -1);
	    		if(splited.length >= 2) {
	    			String param_name = splited[0].trim();
	    			String param_value = "";
	    			// Values that contain '=' are joined back together: 'url = a=b' splits into
	    			// 'url ', ' a' and 'b', and gives 'a=b' after trimming.
	    			if(splited.length > 2) {
	    				for(int i = 1; i < splited.length; i++) {
	    					param_value += (i > 1 ? "=" : "") + splited[i];
	    				}
	    				param_value = param_value.trim();
	    			} else {
	    				param_value = splited[1].trim();
	    			} 
	    						    			
					// Names from the file that are not already preferences are ignored, which is
					// why setDefaultValues must create the keys before this runs.
					boolean hasParam = false;
					final Map<String, ?> keys = sharedPreferences.getAll();
					for(Map.Entry<String, ?> entry : keys.entrySet()) {
				        if(entry.getKey().equals(param_name)) {
				        	hasParam = true; 
				        	break;
				        }
				    }		    			
	    			if(hasParam && param_value.length() != 0) {
	    				// The stored type is probed by reading the key; a type mismatch throws and the next type is tried
    					try {
    						sharedPreferences.getBoolean(param_name, false);
    						// For a boolean key, any value other than exactly 'true' stores false.
    						if(param_value.equals("true")) {
    							editor.putBoolean(param_name, true);
    						} else {
    							editor.putBoolean(param_name, false);
    						}
    					} catch (Exception e1) {
    						try {
    							sharedPreferences.getFloat(param_name, 0f);
    							// A parse failure also falls through. For example, a float key
    							// with the value 'abc' then fails the int, long and string probes
    							// as well, so nothing is stored for it.
    							editor.putFloat(param_name, Float.parseFloat(param_value));
    						} catch (Exception e2) {
        						try {
        							sharedPreferences.getInt(param_name, 0);
        							editor.putInt(param_name, Integer.parseInt(param_value));
        						} catch (Exception e3) {
        							try {
            							sharedPreferences.getLong(param_name, 0);    							
        								editor.putLong(param_name, Long.parseLong(param_value));
            						} catch (Exception e4) {
            							try {
            								sharedPreferences.getString(param_name, "");
            								editor.putString(param_name, param_value);
            							} catch (Exception e5) {
            							}
            						}
        						}    						
    						}
    					}
	    			}	
	    		}
	    	}
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
	    	// Whatever was collected is committed, even if reading stopped partway through.
	    	if(editor != null) {
	    		try {
	    			editor.commit();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
        	if(reader != null) {
        		try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
		}
	}
	

	
	public void writeSettingsToFile() {
		writeSettingsToFile(DEFAULTSETTINGSFILE);
	}
	
	/**
	 * Overwrites the file with one 'key = value' line per preference, using each value's toString.
	 * Types are not written, so readSettingsFromFile recovers them from the existing preferences.
	 */
	public void writeSettingsToFile(String filename) {
		BufferedWriter writer = null;
		try {
			File ofile = new File(context.getFilesDir(), filename);
			writer = new BufferedWriter( new FileWriter( ofile));			
			final Map<String, ?> keys = sharedPreferences.getAll();
			for(Map.Entry<String, ?> entry : keys.entrySet()) {
				String line = entry.getKey() + " = " + entry.getValue().toString();
				writer.write(line);
				writer.newLine();
		    }		    							
	    } catch(Exception e) {
	    	e.printStackTrace();
        } finally {
        	if(writer != null) {
        		try {
        			writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
		}		
	}
}
