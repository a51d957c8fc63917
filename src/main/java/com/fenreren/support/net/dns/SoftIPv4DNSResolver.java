/*
 * Answers forward and reverse host lookups with a DNSResolver built from the IPv4 DNS server
 * addresses that SoftDNSNatives reports. Both lookups first call updateDNSServersList. It rebuilds
 * the resolver, and so empties its cache, only on the first call or when the native layer flags a
 * change in the server list. Errors and empty results from the resolver are turned into
 * UnknownHostException.
 */
package com.fenreren.support.net.dns;

import com.fenreren.support.net.IDNS;
import com.fenreren.support.net.NetworkResources;
import com.fenreren.support.net.natives.SoftDNSNatives;

import ej.net.dns.DNSResolver;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * IPv4 DNS Resolver class for the native implementation concerning hostname and IP address
 * resolution : <br>
 * 
 * - Originally designed for software DNS only stacks.
 */
public class SoftIPv4DNSResolver implements IDNS
{
	/**
	 * Size (in bytes) of a IPv4 address
	 */
	private final static int IPV4_ADDR_SIZE = 4;

	/**
	 * DNS request timeout (in ms)
	 */
	private final static int DNS_REQUEST_TIMEOUT = 1000;

	/**
	 * IPv4 DNS servers list when requested
	 */
	private final ArrayList<byte[]> dnsIPv4ServerList = new ArrayList<byte[]>();

	/**
	 * Resolver object
	 */
	private DNSResolver dnsResolver;
	
	/**
	 * Checks if the software stack has just been initialized or not.
	 */
	private boolean isFirstInit = true;

	/**
	 * {@inheritDoc}
	 * <p>
	 * Always return an IPv4 address
	 */
	@Override
	public byte[][] getHostByName(String hostName) throws UnknownHostException
	{
		/*
		 * Update DNS servers list.
		 */
		updateDNSServersList();

		byte[][] hostRawIP = null;
		if (dnsResolver != null)
		{
			try
			{
				hostRawIP = dnsResolver.resolveIPFromHost(hostName, DNS_REQUEST_TIMEOUT);
			}
			catch (IOException e)
			{
				// Socket errors, timeouts and parse failures from the request arrive here as
				// IOException, and only their message is kept.
				throw new UnknownHostException(e.getMessage());
			}

			// A null result means the query went out but the cache still holds no A record for the
			// name or for its CNAME target.
			if (hostRawIP == null) // No IP found
			{
				throw new UnknownHostException("Host \"" + hostName + "\" unreachable");
			}
		}
		else // No DNS found
		{
			throw new UnknownHostException("No DNS server address found");
		}

		return hostRawIP;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Always use an IPv4 address only.
	 */
	@Override
	public String getHostByAddr(byte[] rawIPAddr) throws UnknownHostException
	{
		/*
		 * Update DNS servers list.
		 */
		updateDNSServersList();

		String hostName = null;

		try
		{
			hostName = dnsResolver.resolveHostFromIP(rawIPAddr, DNS_REQUEST_TIMEOUT);
		}
		catch (IOException e)
		{
			throw new UnknownHostException(e.getMessage());
		}

		if (hostName == null) // No IP found
		{
			throw new UnknownHostException("No host name found for IP address (\"" + DNSResolver.buildIPAddress(rawIPAddr, false) + "\")");
		}

		return hostName;
	}

	/**
	 * Updates the IPv4 DNS servers list from the native layer if needed.
	 * 
	 * @throws UnknownHostException
	 *             when no DNS servers could be found.
	 */
	private synchronized void updateDNSServersList() throws UnknownHostException
	{
		/*
		 * Synchronize DNS servers list (if there is any change).
		 */
		boolean hasChanged = SoftDNSNatives.dnsServersListHasChanged();
		// isFirstInit forces the first load even when the native flag reports no change. It is
		// cleared only after a resolver has been built, so a failed first load is tried again on
		// the next lookup.
		if (hasChanged || isFirstInit)
		{
			// The reserved buffer is filled by the native call and must be handed back in the
			// finally block on every path, including the throw below.
			byte[] immortal = NetworkResources.reserveIOResource();
			
			try
			{
				int nbDNSRes;

				/*
				 * IPv4 only. Retry while the native call returns -22.
				 */
				for (nbDNSRes = SoftDNSNatives.getIPv4DNSServersList(immortal, 0, immortal.length, false); nbDNSRes == -22; nbDNSRes = SoftDNSNatives.getIPv4DNSServersList(immortal, 0, immortal.length, true))
				{
				}

				/*
				 * No DNS server registered for IPv4 (no error reporting for this). 
				 */
				if (nbDNSRes <= 0)
				{
					// This is thrown before the list is cleared or a new resolver is built, so the
					// previous resolver and its server list stay in use.
					throw new UnknownHostException("No DNS Server IP address found");
				}
				else
				{
					// The native call returns a server count, and each server takes four
					// consecutive bytes; with 2 servers, bytes 0 to 3 and 4 to 7 become two
					// addresses.
					int maxPtrIdx = nbDNSRes * IPV4_ADDR_SIZE; // In bytes
					byte[] tmpIPAddrBuff;

					// Every resolver built here keeps a reference to this same list object, so it
					// is refilled in place rather than replaced.
					dnsIPv4ServerList.clear();
					for (int i = 0; i < maxPtrIdx; i += IPV4_ADDR_SIZE)
					{
						// Each address is copied into its own array because the shared buffer is
						// released and may be reused after this block.
						tmpIPAddrBuff = new byte[IPV4_ADDR_SIZE];
						System.arraycopy(immortal, i, tmpIPAddrBuff, 0, IPV4_ADDR_SIZE);
						dnsIPv4ServerList.add(tmpIPAddrBuff);
					}
				}
			}
			finally
			{
				NetworkResources.releaseIOResource(immortal);
			}

			/*
			 * Routines to create a new DNS resolver object with IPv4 DNS addresses.
			 */
			dnsResolver = new DNSResolver(dnsIPv4ServerList);
			
			if (isFirstInit)
			{
				isFirstInit = false;
			}
		}
	}
}
