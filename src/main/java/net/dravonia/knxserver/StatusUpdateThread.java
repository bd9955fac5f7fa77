package net.dravonia.knxserver;

/**
 * Calls statusUpdate every 500 ms until it is interrupted, as MainActivity does when it is
 * destroyed.
 */
public class StatusUpdateThread extends Thread {

	private MainActivity mainActivity = null;
	private static final int refreshTime = 500;

	public StatusUpdateThread(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	@Override
	public void run() {
		while(true) {
			if(this.mainActivity != null) {
				mainActivity.statusUpdate();
			}
			try {
				sleep(refreshTime);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
