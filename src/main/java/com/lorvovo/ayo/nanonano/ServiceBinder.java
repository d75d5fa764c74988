/*
 * Lets a client of a bound service reach the service object directly.
 */
package com.lorvovo.ayo.nanonano;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a bound service returns from onBind; it hands the client the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	/**
	 * Weak, so the binder doesn't keep the service alive; get() returns null once the service has
	 * been collected.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder( T service )
	{
		serviceReference = new WeakReference<>( service );
	}
}
