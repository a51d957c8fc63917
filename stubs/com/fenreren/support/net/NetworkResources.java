/*
 * Stand-in for the embedded platform's support library (the platform can't be had here).
 */
package com.fenreren.support.net;

/**
 * Hands out the byte buffer that native network calls write into.
 */
public class NetworkResources
{
	/**
	 * Size (in bytes) of the buffer.
	 */
	private final static int IO_RESOURCE_SIZE = 64;

	/**
	 * The buffer when it is not reserved.
	 */
	private static byte[] freeIOResource = new byte[IO_RESOURCE_SIZE];

	/**
	 * Reserves the buffer, or a new one while it is reserved.
	 * 
	 * @return the buffer.
	 */
	public static synchronized byte[] reserveIOResource()
	{
		byte[] resource = freeIOResource == null ? new byte[IO_RESOURCE_SIZE] : freeIOResource;
		freeIOResource = null;
		return resource;
	}

	/**
	 * Takes a reserved buffer back.
	 * 
	 * @param resource
	 *            the buffer.
	 */
	public static synchronized void releaseIOResource(byte[] resource)
	{
		freeIOResource = resource;
	}
}
