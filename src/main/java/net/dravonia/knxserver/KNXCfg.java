/*
 * Collects device and environment data for the native server into one object of public fields. The
 * constructor fills screen size, package name, cache and import directories, a locale-based
 * language ID, a board-based VI2 flag and many android.os.Build values; callers then adjust the
 * flags. importCustomHMI, with copyFolder and copyFile, copies the regular files from the import
 * directory into the cache directory and counts the successful copies.
 */
package net.dravonia.knxserver;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

public class KNXCfg {
	public static final int LANG_DEFAULT = 0; // default
	public static final int LANG_DE = 1;
	/**
	 * LANG_EN equals LANG_DEFAULT (both 0), so English and unrecognized locales get the same ID.
	 */
	public static final int LANG_EN = 0;
	public static final int LANG_FR = 2;

	public String tag = null;
	public String language;
	public int languageID;
	public int screenWidth;
	public int screenHeight;
	public String wwwDir;
	public String importDir;
	public String pckName;
	public int useCustomHMI;
	public int useWhiteTheme;
	public int use10InchVisu;
	public int isVI2;
	/**
	 * Starts at 500; nothing in this class changes it.
	 */
	public int version = 500;
	
	public int learnKey;
	
	// Android Build Properties
	public String xBuild_RELEASE;
	public int xBuild_SDK_INT;
	
	public String xBuild_BOARD;
	public String xBuild_BOOTLOADER;
	public String xBuild_BRAND;
	public String xBuild_CPU_ABI;
	public String xBuild_DEVICE;
	public String xBuild_DISPLAY;
	public String xBuild_HARDWARE;
	public String xBuild_HOST;
	public String xBuild_ID;
	public String xBuild_MANUFACTURER;
	public String xBuild_MODEL;
	public String xBuild_PRODUCT;
	
	
	public KNXCfg(Context context, String logTag) {
		tag = logTag;
		initAll(context);
	}

	/**
	 * Run once from the constructor; the warning is suppressed for the deprecated Display getWidth
	 * and getHeight calls.
	 */
	@SuppressWarnings("deprecation")
	void initAll(Context context) {		
		// get screen dimensions
		Display dm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.screenWidth = dm.getWidth();
		this.screenHeight = dm.getHeight();
		
		// Get package name
		this.pckName = context.getPackageName();

		// cacheDir
		this.wwwDir = context.getCacheDir().getAbsolutePath();
		// May be null when the import folder cannot be created; importCustomHMI checks for that.
		importDir = getMyImportDirectory();
        // Flags start at 0 here; JNIThread sets them to 1 from preferences after construction.
        useCustomHMI = 0;
        useWhiteTheme = 0;
        use10InchVisu = 0;
        // VI2 devices are recognized by their board name
        if (android.os.Build.BOARD.equals("KSP0550"))
        	isVI2 = 1;
        else
        	isVI2 = 0;
        
		  this.learnKey = 0;
		// Language ID
		setLanguageId();
		// Additional Build Properties
		xBuild_RELEASE = android.os.Build.VERSION.RELEASE;
		xBuild_SDK_INT = android.os.Build.VERSION.SDK_INT;

		xBuild_BOARD = android.os.Build.BOARD;
		xBuild_BOOTLOADER = android.os.Build.BOOTLOADER;
		xBuild_BRAND = android.os.Build.BRAND;
		
			xBuild_CPU_ABI = android.os.Build.CPU_ABI;
		
		xBuild_DEVICE = android.os.Build.DEVICE;
		xBuild_DISPLAY = android.os.Build.DISPLAY;
		xBuild_HARDWARE = android.os.Build.HARDWARE;
		xBuild_HOST = android.os.Build.HOST;
		xBuild_ID = android.os.Build.ID;
		xBuild_MANUFACTURER = android.os.Build.MANUFACTURER;
		xBuild_MODEL = android.os.Build.MODEL;
		xBuild_PRODUCT = android.os.Build.PRODUCT;
	}
	
	public void setLanguageId() {
		// determine default language and locale
		this.language = Locale.getDefault().getLanguage();
		// Maps "de" to 1 and "fr" to 2; "en" and every other language give 0.
		if (this.language.equals("de")) {
			this.languageID = LANG_DE;
		} else if (this.language.equals("en")) {
			this.languageID = LANG_EN;
		} else if (this.language.equals("fr")) {
			this.languageID = LANG_FR;
		} else
			this.languageID = LANG_DEFAULT;
	}
	
	protected String getMyImportDirectory() {
		// get the files from Download Manager Folder
		File dlManager = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The mkdirs result is ignored; the isDirectory check alone decides, returning null when
		// the folder neither existed nor could be created.
		File direct = new File(dlManager.getAbsolutePath() + "/knx");
		direct.mkdirs();
		String dir = null;
		if (direct.isDirectory())
			dir = direct.getAbsolutePath();
		return dir;
	}

	/**
	 * Returns the number of files copied, and 0 when either directory is null or is not an
	 * existing directory.
	 */
	public int importCustomHMI() {
		int nFiles = 0;
		if (importDir != null && wwwDir != null) {
			File direct = new File(importDir);
			if (direct.isDirectory()) {
				File dest = new File(wwwDir);
				if (dest.isDirectory()) {
					// import all types of files
					nFiles += copyFolder( direct, dest, null);
				}
			}
		}
		return nFiles;
	}
	
	protected int copyFolder(File  sourceFolder, File destFolder, String sExt) {
		int nFiles = 0;
		if (sourceFolder != null && destFolder != null && 
			sourceFolder.isDirectory() && destFolder.isDirectory()) {
			try {
			    // Subfolders are skipped, so only files directly inside the source are copied. If
			    // listFiles returns null, the loop's exception lands in the catch, which returns
			    // the count so far.
			    for (File file : sourceFolder.listFiles()) {
			    	if (!file.isDirectory() && file.isFile() &&
			    		(sExt==null || file.getName().endsWith(sExt))) {
				        	if (copyFile(file, destFolder, file.getName())) 
							nFiles+=1;
			    	}
			    }
			}
			catch (Exception e) {
		    	if (tag!=null)
		    		Log.e(tag , "Failed to export files!");
		    	else
		    		e.printStackTrace(); 
			}			
		}
		return nFiles;
	}

	protected boolean copyFile(File sourceFile, File destFolder, String fileName) {
		boolean bRet = false;
		try {
			FileInputStream in = new FileInputStream(sourceFile);			

		    // FileOutputStream replaces any existing file of that name in the destination.
		    File destFile = new File(destFolder, fileName);
		    FileOutputStream out = new FileOutputStream(destFile);

		    // Transfer bytes from in to out
		    byte[] buf = new byte[1024];
		    int len;
		    // Copies in 1024-byte chunks until read returns -1 at end of stream.
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		    in.close();
		    out.close();
		    bRet = true;
		} catch (Exception e) {
	    	if (tag!=null)
	    		Log.e(tag, " Failed to copy File, " + e.getMessage());
	    	else
	    		e.printStackTrace(); 
		} 
		// True only when every read, write and close succeeded.
		return bRet;
	}
}
