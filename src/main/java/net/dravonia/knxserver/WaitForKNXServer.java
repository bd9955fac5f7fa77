/*
 * Runs a background wait on a localhost TCP port and, once the port answers, asks MBopen to start
 * the MicroBrowser after a delay. The result passes from doInBackground to onPostExecute through
 * the isReachable field, not through the returned string.
 */
package net.dravonia.knxserver;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Waits until the server port on localhost accepts a TCP connection, then opens the MicroBrowser
 * after AUTOSTARTDELAY ms. setContext and setPort must be called before execute.
 */
class WaitForKNXServer extends AsyncTask<Void, Integer, String> implements KNXConfig  {
	
	private int port = 0;
	private boolean isReachable = false;
	private Context context;
	
	@Override
	protected void onPreExecute() { 
	}
	
	@Override
	protected String doInBackground(Void... params) {
		Log.i(TAG, "Waiting for KNXServer started");
		isReachable = waitForKNXServer(port);
		return "Done"; 
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	
	@Override
	protected void onPostExecute( String result ) { 
		// If the port never answered, nothing is opened.
		if(isReachable) {
			Log.i(TAG, "Autostart MicroBrowser in " + AUTOSTARTDELAY + " ms");
			MBopen mbOpen = new MBopen(this.context);
			mbOpen.startMicroBrowser(AUTOSTARTDELAY);			
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
		
	/**
	 * Makes up to 200 attempts, each a connect with a 1000 ms timeout followed by a 1000 ms sleep,
	 * so an unreachable port gives up after about 200 to 400 seconds. It returns true as soon as
	 * one connection succeeds.
	 */
	private boolean waitForKNXServer(int port) {
		Log.v(TAG, "wait for KNXServer");
		boolean isReachable = false;
		for(int i = 0; i < 200; i++) {
			Log.i(TAG, "testesttestetsetsetsts");
			try {
				Socket client = new Socket();
				client.connect( new InetSocketAddress("localhost", port), 1000);
				client.close();
				isReachable = true;
				break;
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e1) {
			}
		}
		return isReachable;
	}
}
