/*
 * Bound Android service that owns the native-server thread and the VpiThread. onCreate applies
 * preference defaults, builds both threads and starts them; onDestroy stops them. Clients talk to
 * it through a Messenger with integer codes; replies go to the sender's replyTo Messenger. A
 * finished Thread cannot be started again, so stop and restart replace the thread objects.
 */
package net.dravonia.knxserver;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import net.dravonia.vpiagent.knx.VpiThread;

public class KNXService extends Service {

  JNIThread jniThread = null;
  VpiThread vpiThread = null;
  
  /** Messages to service */
  static final int MSG_REGISTER = 1;
  static final int MSG_SAY_HELLO = 2;
  static final int MSG_GET_STATUS = 3;
  static final int MSG_RESTART_THREAD = 6;

  /** Messages from service */
  static final int MSG_THREAD_RUNNING = 4;
  static final int MSG_THREAD_STOPPED = 5;
  static final int MSG_THREAD_STARTING = 7;
  
  /**
   * A Handler built without a Looper argument binds to the thread that creates the service.
   */
  final Messenger mServiceMessenger = new Messenger(new IncomingHandler());

  class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // Accepted but ignored.
        case MSG_REGISTER:
        	break;
          
        case MSG_GET_STATUS:
          sendReply(msg.replyTo, getStatus());
          break;

        case MSG_SAY_HELLO:
            // Echoes the same code back as a liveness check.
            sendReply(msg.replyTo, MSG_SAY_HELLO);
            break;
        
        case MSG_RESTART_THREAD:
		  // Runs synchronously on the handler thread; the toast appears only after the threads are
		  // stopped and started again.
		  restart();
		  Toast.makeText(getApplicationContext(), "ServerThread restarted", Toast.LENGTH_SHORT).show();
        	break;
        
        default:
          super.handleMessage(msg);
      }
    }
  }

  private void sendReply(Messenger msgr, int msgcode) {
	  // Without a replyTo Messenger, a toast is shown instead of a reply.
	  if (msgr==null) {
		  Toast.makeText(getApplicationContext(), "Service : msg.replyTo is NULL!", Toast.LENGTH_SHORT).show();
	  }
	  else
	  {
	      Message outMsg = new Message();
	      outMsg.what = msgcode;
	      try {
			  msgr.send(outMsg);
		  } catch (RemoteException e) {
			  e.printStackTrace();
		  }
	  }
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    return mServiceMessenger.getBinder();
  }

 
  @Override
  public void onCreate() {
	  super.onCreate();
	  
	  // With readAgain false, defaults from the XML are applied only on the first call, so
	  // user-set values are kept; this runs before the threads read preferences.
	  PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
	  jniThread = new JNIThread(getApplicationContext());
	  vpiThread = new VpiThread(getApplicationContext());
    startAll(); // start KNX-Server and VPI-Agent
  }
 
 
  @Override
  public void onDestroy() {
    stopAll(); // stop KNX-Server and VPI-Agent
    super.onDestroy();
  }
  
  
  /** Stops KNX-Server (Cgi-Server) and VPI-Agent Thread */
  private void stopAll() {
	// Captured before the kill, because the later steps must still run after killing makes the
	// thread finish.
	boolean isServerStatusRunning = jniThread.isAlive();
	
	if (vpiThread.isAlive())
		vpiThread.killme();
	
	if (isServerStatusRunning)
		jniThread.killNativeThreads();
	
	// threads that are still alive get interrupted and replaced
	if (vpiThread.isAlive()) {
		vpiThread.interrupt();
		vpiThread = new VpiThread(getApplicationContext());
	}
	
	if (isServerStatusRunning) {
		jniThread.interrupt();
		jniThread = new JNIThread(getApplicationContext());
	}
	
	// KNX.exit is static, so calling it through the fresh instance has the same effect; it runs
	// last, after both threads are interrupted.
	if (isServerStatusRunning)
		jniThread.jni_exit(0);
  }
  
  /**
   * Skips threads that are still alive; one that has ended is replaced, since a Thread cannot be
   * started twice.
   */
  private void startAll() {
	if (!jniThread.isAlive()) {
		if (jniThread.getState() == Thread.State.TERMINATED) jniThread = new JNIThread(getApplicationContext());
		jniThread.start();
	}
	
	if (!vpiThread.isAlive()) {
		if (vpiThread.getState() == Thread.State.TERMINATED) vpiThread = new VpiThread(getApplicationContext());
		vpiThread.start();
	}
  }
  
  private void restart() {
  	stopAll();
  	startAll();
  }
  
  private int getStatus() {
  	// STOPPED when there is no thread or it has ended; RUNNING once the native server reports
  	// initialized; STARTING while the thread is alive but the server is not yet initialized.
  	if (jniThread == null 	 			||
  		!jniThread.isAlive()) 			return MSG_THREAD_STOPPED ;
  	else if (jniThread.jni_isWebServerRunning())	return MSG_THREAD_RUNNING;  
  	else 									return MSG_THREAD_STARTING;
  }
}
