/*
 * Stand-in for the embedded platform's support library (the platform can't be had here).
 */
package com.fenreren.support.net;

import java.net.UnknownHostException;

/**
 * The platform's name service: host names to IP addresses and back.
 */
public interface IDNS
{
	/**
	 * Gives the IP addresses of a host name.
	 * 
	 * @param hostName
	 *            the host name.
	 * @return the raw IP addresses.
	 * @throws UnknownHostException
	 *             when no address is found.
	 */
	byte[][] getHostByName(String hostName) throws UnknownHostException;

	/**
	 * Gives the host name of an IP address.
	 * 
	 * @param rawIPAddr
	 *            the raw IP address.
	 * @return the host name.
	 * @throws UnknownHostException
	 *             when no host name is found.
	 */
	String getHostByAddr(byte[] rawIPAddr) throws UnknownHostException;
}
