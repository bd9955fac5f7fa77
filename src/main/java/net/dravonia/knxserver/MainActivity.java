/*
 * Main screen of the KNX server app: it starts and stops KNXService, connects to it through a pair
 * of Messengers, and shows the service state in a label and on the start/stop button. onCreate
 * loads the settings, starts StatusUpdateThread and starts a HandlerThread that carries
 * IncomingHandler. Each poll calls statusUpdate, which binds when unbound and otherwise sends
 * MSG_GET_STATUS; the reply sets the shared status and statusText fields, which later polls read.
 * The browser and info buttons need a binding, and they and the learn-key button act only when
 * status reports MSG_THREAD_RUNNING. Learn-key changes are sent as HTTP requests to the local port
 * stored by SettingsHandler.
 */
package net.dravonia.knxserver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends ActionBarActivity   implements KNXConfig {



    private Button btn_startStop = null;
    private TextView tv_status = null;
    private Button btn_startUB = null;
    private Button btn_Info = null;
    private Button btn_LearnKey = null;

    /**
     * Written on handlerThread by IncomingHandler and read on the poll thread; it starts empty and
     * is not cleared when the binding is lost.
     */
    private String statusText = "";
    /**
     * Last 'what' code stored by IncomingHandler (a KNXService.MSG_THREAD_* code). It is reset to 0
     * whenever a binding is made or lost. The HTTP actions below only run when it is
     * MSG_THREAD_RUNNING.
     */
    private int status = 0;
    /**
     * Learn-key state, 0 off and 1 on, as last confirmed by a 200 reply in DownloadTask, not as
     * last requested.
     */
    private int learnKey = 0;

    /**
     * Started in onCreate, then interrupted and joined in onDestroy.
     */
    StatusUpdateThread statusUpdateThread = null;

    /**
     * Set in onServiceConnected and cleared on disconnect; sendMessageToService does nothing while
     * it is null.
     */
    private Messenger mServiceMessenger = null;
    /**
     * Wraps IncomingHandler and goes out as replyTo on every message, so the service's answers are
     * handled on handlerThread.
     */
    private Messenger mClientMessenger = null;

    /** Flag indicating whether the service is connected and this client is registered. */
    boolean mBound = false;

    private BroadcastReceiver broadcastReceiver;

    /**
     * Looper thread for IncomingHandler, quit in onDestroy.
     */
    private HandlerThread handlerThread;
    private IncomingHandler handler;

    /**
     * Supplies the HTTP port for getBaseURL and saves the preferences to file whenever the window
     * regains focus.
     */
    private SettingsHandler settingsHandler = null;

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw service object.
            mServiceMessenger = new Messenger(service);
            // mBound is set only if the register message was actually sent; otherwise the next
            // poll simply calls bindService again.
            if(sendMessageToService(KNXService.MSG_REGISTER)) {
                mBound = true;
                // Any state from an earlier binding is dropped, so the HTTP actions stay off until
                // the first status reply arrives.
                MainActivity.this.status = 0;
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mServiceMessenger = null;
            mBound = false;
            MainActivity.this.status = 0;
        }
    };

	/**
	 * Sends an empty message with the given 'what' code and replyTo set to this activity's
	 * messenger. Returns false without sending if either messenger is null, and also when the send
	 * throws RemoteException.
	 */
	private boolean sendMessageToService(int msgcode) {
    	boolean result = false;
		if (mServiceMessenger != null && mClientMessenger != null) {
		    // Create and send a message to the service, using a supported 'what' value
		    Message msg = Message.obtain(null, msgcode, 0, 0);
		    msg.replyTo = mClientMessenger;
		    try {
		    	mServiceMessenger.send(msg);
		    	result = true;
		    } catch (RemoteException e) {
		    	result = false;
		    }
		}		
		return result;
	}    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The fragment is added only on first creation; after a recreate the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
        Log.v(TAG, "Start " + getString(R.string.app_name));
        // With readAgain false, defaults are written only for keys that have no value yet, so
        // readSettingsFromFile below finds every key it is allowed to update.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        loadGUIElements();
        
        settingsHandler = new SettingsHandler(getApplicationContext());
        
        settingsHandler.readSettingsFromFile();
        
        // Polling starts at once; registering after a connection needs mClientMessenger, which is
        // created a few lines below.
        statusUpdateThread = new StatusUpdateThread(MainActivity.this);
        statusUpdateThread.start();

        // Create a new HandlerThread and Handler for it
        handlerThread = new HandlerThread("IPChandlerThread");
        handlerThread.start();
        handler = new IncomingHandler(handlerThread); 
        mClientMessenger = new Messenger(handler);
    }

    @Override
    protected void onDestroy() {
    	// If the learn key is still on, it is switched off on exit. The request is only sent when
    	// status is MSG_THREAD_RUNNING.
    	if(learnKey == 1) {
    		writeLearnKey(0);
    	}    	
    	// The next onCreate starts polling and binding again.
    	statusUpdateThread.interrupt();
    	try {
    		statusUpdateThread.join(); // a poll under way may still bind
    	} catch (InterruptedException e) {
    	}
    	// After this the looper stops, so later service replies are no longer handled.
    	handlerThread.quit();
    	unbindService();
	    super.onDestroy();
    }
    
    

    
    @Override
    protected void onStart() {
 	   	super.onStart();
 	   	Log.d(TAG, "onStart");
    }
    

    /**
     * Used for the info menu toast; the package versionCode is appended directly after
     * APP_VERSION.
     */
    public String getAppVersionInfo() {
    	return APP_NAME + "\n"
    			+ "Version: " + APP_VERSION + getAppVersionCode()
    			+ " (" + APP_BUILD_DATE + ")\n"
    			+ COPYRIGHTS + "\n";
    }
    
    /**
     * Returns 0 if the package lookup fails.
     */
    public int getAppVersionCode() {
    	int versionCode = 0;
        try {
        	versionCode = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        return versionCode;
    }
    
    /**
     * Binds with flags 0, so this call never creates the service; it connects only once
     * serviceStart has started it. That is why the poll repeats the call on every pass until a
     * connection arrives.
     */
    public boolean bindService() {
        Intent intent = new Intent("net.dravonia.knxserver.ACTION_BIND");
        intent.setPackage(getPackageName());
        return getApplicationContext().bindService(intent, mConnection, 0);
    }

    /**
     * Unbinds only after a successful registration, and resets status so the HTTP actions are
     * blocked until a new status reply.
     */
    public void unbindService() {
        if (mBound) {
            getApplicationContext().unbindService(mConnection);
            mBound = false;
            status = 0;
        }
    }

	/**
	 * Only starts the service; the binding comes from the next statusUpdate poll.
	 */
	public void serviceStart() {
        Intent intent = new Intent(getApplicationContext(), net.dravonia.knxserver.KNXService.class);
        getApplicationContext().startService(intent);		
	}

	/**
	 * Unbinding first makes mBound false, so the poll switches the texts to the stopped state and
	 * tries to bind again, which connects only if the service is running.
	 */
	private void serviceStop() {
		unbindService();
        Intent intent = new Intent(getApplicationContext(), net.dravonia.knxserver.KNXService.class);
        getApplicationContext().stopService(intent);
	}

	/**
	 * Called every 500 ms from StatusUpdateThread, not the UI thread, so views are changed only
	 * through runOnUiThread. When unbound it retries binding. When bound it sends MSG_GET_STATUS and
	 * shows the text from the last reply.
	 */
	public void statusUpdate() {
        // While unbound, each poll tries bindService and shows the stopped label and the start
        // text.
        if (!mBound) { 
    		bindService();
            this.setStatusLabel(getString(R.string.sta_service_stopped));
            this.setStartStopText(getString(R.string.start_server));
        } else {
            if(!sendMessageToService(KNXService.MSG_GET_STATUS)) {
                this.setStatusLabel("This should never happen!");            	
            }
            // statusText stays empty until the first MSG_THREAD_* reply, so until then the label
            // and button keep their old text. The reply to this poll's request can arrive after
            // this check, so the label may lag by one poll.
            if(statusText.length() >= 2) {
                this.setStartStopText(getString(R.string.stop_server));
                this.setStatusLabel(statusText);
            }
        }
    }
    
	/**
	 * Posts to the UI thread because statusUpdate calls this from the poll thread.
	 */
	public void setStatusLabel(final String status) {
        runOnUiThread(new Runnable() {
            public void run() 
            {
        		if(tv_status != null) {
        			tv_status.setText(status);        			
        		}
            }
        });
    }
    
	public void setStartStopText(final String text) {
        runOnUiThread(new Runnable() {
            public void run() 
            {
        		if(btn_startStop != null){
        			btn_startStop.setText(text);
        		}
            }
        });

    }    

	private void loadGUIElements() {
		btn_startStop = (Button)findViewById(R.id.Button_StartStop);
		btn_startStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!mBound) {
					// This text is only immediate feedback; statusUpdate rewrites the button from
					// mBound on its next poll.
					MainActivity.this.setStartStopText(getString(R.string.stop_server));
				} else {
					MainActivity.this.setStartStopText(getString(R.string.start_server));
				}
				serviceToggle();
			}
         });
		btn_startUB = (Button)findViewById(R.id.Button_MBStart);
		btn_startUB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ubOpen();
			}				
		});
		btn_Info = (Button)findViewById(R.id.Button_Info);
		btn_Info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showKnxVersionInfo();
			}
		});		
		btn_LearnKey = (Button)findViewById(R.id.Button_LearnKey);
		btn_LearnKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Asks for the opposite of the confirmed state; learnKey itself changes only when
				// DownloadTask sees a 200 reply.
				writeLearnKey(learnKey == 0 ? 1 : 0);
			}
		});
		tv_status = (TextView)findViewById(R.id.tv_status2);
	}
	
	/**
	 * Opens the MicroBrowser only when bound and the server thread reports running; otherwise a
	 * toast names the condition that failed.
	 */
	private void ubOpen() {
		if(mBound) {
    		if(this.status == KNXService.MSG_THREAD_RUNNING) {
				MBopen mbOpen = new MBopen(getApplicationContext());
				mbOpen.startMicroBrowser();
    		} else {
				Toast.makeText(this, R.string.service_not_running, Toast.LENGTH_SHORT).show();
    		}
		} else {
			Toast.makeText(this, R.string.sta_service_stopped, Toast.LENGTH_SHORT).show();			
		}
	}
    
    private void serviceToggle () {
        if (!mBound) { 
        	serviceStart();
        } else {
        	serviceStop();
        }
    }
    
    public String getBaseURL() {
    	return "http://" + "127.0.0.1" + ":" + settingsHandler.getHttpPort() + "/";
    }
    
    /**
     * Hands the version-info URL to whatever app handles ACTION_VIEW; the catch keeps a failure in
     * startActivity, such as no matching app, from reaching the activity.
     */
    private void showKnxVersionInfo() {
		try {
			if(mBound) {
	    		if(this.status == KNXService.MSG_THREAD_RUNNING) {
		    		String url = getBaseURL() + KNX_VERSION_INFO_QUERY;
					Log.v(TAG, url);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);     				
	    		} else {
					Toast.makeText(this, R.string.service_not_running, Toast.LENGTH_SHORT).show();
	    		}
			} else {
				Toast.makeText(this, R.string.sta_service_stopped, Toast.LENGTH_SHORT).show();			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Called from onPostExecute with a confirmed value; it stores the value, then updates the
     * button label on the UI thread.
     */
    private void setLearnKey(int value) {
    	this.learnKey = value;
    	runOnUiThread(new Runnable() {
            public void run() 
            {
                if(learnKey == 1) {
                	btn_LearnKey.setText(R.string.learn_key_enabled);
                } else {
                	btn_LearnKey.setText(R.string.learn_key);
                }            	
            }
    	});
    }
    
    /**
     * Only starts the request: the value is appended to KNX_SET_LEARN_KEY, so the URL for 1 ends
     * in that constant followed by 1. DownloadTask later matches that suffix to confirm the
     * change.
     */
    private boolean writeLearnKey(int value) {
		try {
			if(this.status == KNXService.MSG_THREAD_RUNNING) {
	    		String sURL = getBaseURL() + KNX_SET_LEARN_KEY + value;
	    		Log.v(TAG, sURL);
				new DownloadTask().execute(sURL);
    		} else {
				Toast.makeText(this, R.string.service_not_running, Toast.LENGTH_SHORT).show();
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    /**
     * Makes one request with a 1000 ms connect timeout off the UI thread. It returns the HTTP code
     * together with the URL, so onPostExecute can tell which learn-key value the server
     * acknowledged.
     */
    class DownloadTask extends AsyncTask<String, Void, String> {

    	private Exception exception = null;

		@Override
		protected String doInBackground(String... params) {
			String sContent = null;
	    	try {
				URL url = new URL(params[0]);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(1000);
				urlConnection.connect();
				// The response body is never read; only the status code is used.
				int httpCode = urlConnection.getResponseCode();
				urlConnection.disconnect();
				sContent = "Result: " + httpCode + ", URL: " + url.toString();
	    	} catch (Exception e) {
	    		// The exception is kept for onPostExecute, which runs on the UI thread and can
	    		// show it in a toast; sContent stays null.
	    		this.exception = e;
	    	}
			return sContent;
		}
		@Override
        protected void onPostExecute(String sContent) {
        	try {
        		if(this.exception != null) {
        			Toast.makeText(getApplicationContext(), "Error: " + this.exception, Toast.LENGTH_SHORT).show();
        			this.exception = null;
        		} else if(sContent != null) {
            		Log.v(TAG, sContent);
            		// For example, 'Result: 200, URL: ' followed by the base URL,
            		// KNX_SET_LEARN_KEY and '1' ends with KNX_SET_LEARN_KEY + 1 and turns the key
            		// on. Any other code leaves learnKey unchanged.
            		if(sContent.startsWith("Result: 200")) {
                		String sCGI = KNX_SET_LEARN_KEY + 1;
            			if(sContent.endsWith(sCGI)) {
                			setLearnKey(1);
            			} else {
                    		sCGI = KNX_SET_LEARN_KEY + 0;
                			if(sContent.endsWith(sCGI)) {
                    			setLearnKey(0);
                			}            				
            			}
            		}
        		}
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent startIntent = new Intent(MainActivity.this, net.dravonia.knxserver.SettingsActivity.class);
            MainActivity.this.startActivity(startIntent);
        } else if (id == R.id.action_info) {
    		// Shows the text from getAppVersionInfo.
    		Toast.makeText(this, this.getAppVersionInfo(), Toast.LENGTH_LONG).show();
        } else {
        	result = super.onOptionsItemSelected(item);
        }

        return result;
    }



    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
    }

	/**
	 * Runs on handlerThread's looper. The MSG_THREAD_* codes replace status and statusText,
	 * MSG_SAY_HELLO is ignored, and any other code goes to the base Handler.
	 */
	class IncomingHandler extends Handler {
	    public IncomingHandler(HandlerThread thr) {
			super(thr.getLooper());
		}

		@Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        	case KNXService.MSG_SAY_HELLO:
	    			break;
	            case KNXService.MSG_THREAD_RUNNING:
	            {
	            	status = KNXService.MSG_THREAD_RUNNING;
	            	statusText = getString(R.string.sta_service_running);
	            	break;
	            }
	            case KNXService.MSG_THREAD_STOPPED:
	            {
	            	status = KNXService.MSG_THREAD_STOPPED;
	            	statusText = getString(R.string.sta_service_stopped);
	                break;
	            }
	            case KNXService.MSG_THREAD_STARTING:
	            {
	            	status = KNXService.MSG_THREAD_STARTING;
	            	statusText = getString(R.string.sta_service_starting);
	            	break;
	            }
	            default:
	            {
	                super.handleMessage(msg);
	            }
	        }
	    }
	}

	/**
	 * Regaining focus, for example on returning from SettingsActivity, writes all preferences to
	 * the settings file, so edits made there are in the file that onCreate reads back.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			settingsHandler.writeSettingsToFile();
		}
	}
}
