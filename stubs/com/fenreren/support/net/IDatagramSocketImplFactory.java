/*
 * Stand-in for the embedded platform's support library (the platform can't be had here).
 */
package com.fenreren.support.net;

import java.net.DatagramSocketImpl;

/**
 * Makes the platform's datagram socket implementations.
 */
public interface IDatagramSocketImplFactory
{
	/**
	 * Makes a datagram socket implementation, not yet created.
	 * 
	 * @param flag
	 *            a flag of the platform's call.
	 * @return the implementation.
	 */
	DatagramSocketImpl createDatagramSocketImpl(boolean flag);
}
