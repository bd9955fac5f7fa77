/*
 * Shared constants: TAG labels log output, and APP_NAME is the 401 realm and the name in shutdown
 * logs.
 */
package net.dravonia.vpiagent.knx;

public interface VpiConfig 
	{
	final String TAG = "VpiAgentKnx";
	final String APP_NAME    = "VpiAgentKnx";
	final String APP_VERSION = "2.0";
	final String APP_BUILD_DATE = "2014/10/14";
	final String COPYRIGHTS  = "(c)2014 - Example Vendor";
	final String VPI_OPEN = "vpiagent.dll";
	final int    VPI_VID = 241; // anpassen
	}
