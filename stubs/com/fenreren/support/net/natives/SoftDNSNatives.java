/*
 * Stand-in for the embedded platform's native network layer (the device can't be had here): its IPv4 DNS servers
 * are those of the system property "dns.servers", comma-separated dotted IPv4 addresses.
 */
package com.fenreren.support.net.natives;

/**
 * The native calls on the device's DNS servers.
 */
public class SoftDNSNatives
{
	/**
	 * Size (in bytes) of a IPv4 address
	 */
	private final static int IPV4_ADDR_SIZE = 4;

	/**
	 * The servers property as it was last read.
	 */
	private static String lastServers;

	/**
	 * Writes the IPv4 DNS servers into a buffer, 4 raw bytes each, as many as fit.
	 * 
	 * @param buffer
	 *            the buffer.
	 * @param offset
	 *            where the first server is written.
	 * @param length
	 *            the room (in bytes) from offset.
	 * @param retry
	 *            true when the call is made again, not used by this stand-in.
	 * @return the number of servers written, 0 when there is none.
	 */
	public static synchronized int getIPv4DNSServersList(byte[] buffer, int offset, int length, boolean retry)
	{
		lastServers = System.getProperty("dns.servers", "");
		String[] servers = lastServers.trim().isEmpty() ? new String[0] : lastServers.split(",");
		int count = Math.min(servers.length, length / IPV4_ADDR_SIZE);
		for (int i = 0; i < count; i++)
		{
			String[] bytes = servers[i].trim().split("\\.");
			for (int j = 0; j < IPV4_ADDR_SIZE; j++)
			{
				buffer[offset + i * IPV4_ADDR_SIZE + j] = (byte) Integer.parseInt(bytes[j]);
			}
		}
		return count;
	}

	/**
	 * Tells if the servers have changed since they were last read.
	 * 
	 * @return true when the servers property differs from what was last read.
	 */
	public static synchronized boolean dnsServersListHasChanged()
	{
		return !System.getProperty("dns.servers", "").equals(lastServers);
	}
}
