/*
 * JNI bridge to the eWebKNX native library, loaded once when this class is first initialized.
 * JNIThread and the service call its static native methods, and its public static fields hold the
 * values JNIThread collects before starting the server.
 */
package net.dravonia.knxserver;

public class KNX {

	// used to load the 'eWebKNX' library on application startup
    static {
        System.loadLibrary("eWebKNX");
    }
    
    public native static void exit(int val);
    public native static int getHttpPort();
    public native static String getKnxValue(String gaString);
    public native static int extractBuiltInFiles(String path, int management_mode);
    public native static int isWebServerInitialized();
    public native static String getSzVersion();

    public native static void setKnxCfg(KNXCfg cfg);
    /**
     * Receives the same values JNIThread stores in the static fields below.
     */
    public native static int startEWebKNX(String www, int port, String uniqueID, short deviceID, String vpiurl);
    public native static int stopEWebKNX();
    public native static void setDeviceName(String name);

    // corresponding java global variables
    public static int http_port;
    public static String uid;
    public static short deviceID;
    public static String vpiurl;
    public static String devName;
    public static String wwwpath;

}
