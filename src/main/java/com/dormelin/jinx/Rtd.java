package com.dormelin.jinx;

/**
 * Holds the latest value or error; setting one always clears the other.
 */
public class Rtd<T> {
	private long ptr = 0;
	private ExcelAddIn xl;
	private Object value;
	private Throwable error;
	
	/**
	 * Subscriber count; the first and last changes trigger the connect and disconnect callbacks.
	 */
	private volatile long connected = 0;
	/**
	 * Set once the count returns to zero and never reset, even if a later connect follows.
	 */
	private boolean disconnected = false;
	
	public Rtd(T value) {
		this.value = value;
	}
	
	public Rtd() {
	}
	
	public void notify(T value) {
		this.value = value;
		this.error = null;
		
		if (null != xl) {
			xl.notify(this);
		}
	}
	
	public void notifyError(Throwable cause) {
		this.error = cause;
		this.value = null;
		
		if (null != xl) {
			xl.notify(this);
		}
	}
	
	public void detach() {
		if (null != xl) {
			xl.detach(this);
		}
	}
	
	public boolean isConnected() {
		synchronized (this) {
			return connected > 0;
		}
	}
	
	public boolean isDisconnected() {
		synchronized (this) {
			return disconnected;
		}
	}
	
	/**
	 * The callback runs outside the lock so slow or reentrant handlers cannot block other count
	 * updates.
	 */
	private void connect() {
        boolean cb = false;
		synchronized (this) {
			if (0 == connected++) {
				cb = true;
			}
		}
		if (cb) {
			onConnected();
		}
	}
	
	private void disconnect() {
        boolean cb = false;
		synchronized (this) {
			// Pre-decrement: going from 1 to 0 is the only transition that fires the callback.
			if (0 == --connected) {
                cb = true;
                disconnected = true;
			}
		}
        if (cb) {
			onDisconnected();
		}
	}
	
	/**
	 * Called when the RTD has its first subscriber.  This allows on-demand
	 * connection to the data source.  The method is called after the RTD's
	 * lock has been released.
	 */
	public void onConnected() {}
	
	/**
	 * Called when the RTD has no subscribers.  This allows on-demand
	 * disconnection from the data source.  The method is called after the
	 * RTD's lock has been released.
	 */
	public void onDisconnected() {}
}
