/*
 * Empty context type; its constructor only calls the Object constructor.
 */
package com.oblania.handset.api;

public class ServiceContext {

	public ServiceContext(){
		super();
	}
}
