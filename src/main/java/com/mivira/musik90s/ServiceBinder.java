/*
 * Generic Binder that keeps the service instance given at construction and returns that same
 * instance from getService, so an in-process client can call the service directly.
 */
package com.mivira.musik90s;

import android.os.Binder;

/**
 * The Binder that a service's onBind returns: it hands a bound client the service.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
