package com.velbeRen;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * serviceRef.get() returns null once the service has been collected.
 */
public class AudioBinder<T> extends Binder {
	// A weak reference, so a client that keeps the binder does not keep the service alive.
	public final WeakReference<T> serviceRef;

	public AudioBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
