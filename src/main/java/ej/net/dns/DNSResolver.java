/*
 * Resolves host names to IPv4 addresses and addresses back to names. It answers from a cache of
 * DNSEntry records first; otherwise it sends one query through the first DNSConnection and reads
 * the cache again. DNSConnection.processDatagram fills the cache through addDNSEntry. Entries are
 * only appended, never evicted, and setDNSConnections rebuilds the connections and the cache
 * together, so changing servers empties the cache. All cache reads and writes share the object
 * lock, and names are compared ignoring case.
 */
package ej.net.dns;

import java.io.IOException;
import java.util.ArrayList;

/**
 * DNS client implementation for UDP DNS service.
 */
public class DNSResolver
    implements DNSConstants
{
    /**
     * Size (in entries) of the DNS entries list to store in memory for name resolution.
     */
    private static final int DNS_ENTRIES_DEFAULT_SIZE = 10;

    /**
     * List of DNS servers IP addresses.
     */
    ArrayList<byte[]> DNSServerIPs;

    /**
     * The DNS servers connections.
     */
    DNSConnection[] DNSConnections;
    /**
     * Index of the last filled slot in DNSConnections; -1 when none has been added.
     */
    int DNSConnectionsPtr = -1;

    /**
     * The DNS entries in cache.
     */
    DNSEntry[] DNSEntries;
    /**
     * Index of the newest entry in DNSEntries; -1 means empty. Lookups scan downward from here, so
     * newer entries are found first.
     */
    int DNSEntriesPtr = -1;

    /**
     * Constructor initializing the DNS resolver with the given DNS servers on the default port.
     * 
     * @param DNSServerIPs
     *            a list of DNS server IP addresses. Each IP address must be on 4 bytes.
     */
    public DNSResolver(ArrayList<byte[]> DNSServerIPs)
    {
        // Every server gets DEFAULT_PORT, 53.
        int[] DNSPorts = new int[DNSServerIPs.size()];
        int i = DNSPorts.length;
        while (--i >= 0)
        {
            DNSPorts[i] = DNSConstants.DEFAULT_PORT;
        }

        initialize(DNSServerIPs, DNSPorts);
    }

    /**
     * Constructor initializing the DNS resolver with the given DNS servers and ports.
     * 
     * @param DNSServerIPs
     *            a list of DNS server IP addresses. Each IP address must be on 4 bytes.
     * @param DNSPorts
     *            a list of DNS ports for each DNS in the DNSIPs list. Index must match.
     */
    public DNSResolver(ArrayList<byte[]> DNSServerIPs, int[] DNSPorts)
    {
        initialize(DNSServerIPs, DNSPorts);
    }

    /**
     * Resolves a host IP address from its host name.
     * 
     * @param hostname
     *            the hostname.
     * @param timeout
     *            the timeout in milliseconds.
     * @return the host IP address.
     * @throws IOException
     *             for I/O issues.
     */
    public byte[][] resolveIPFromHost(String hostname, int timeout)
        throws IOException
    {
        byte[][] ips;
        // e.g. "example.com." becomes "example.com", matching the owner names stored from answers.
        if (hostname.endsWith(".")) // fully qualified: answers name the host without the root's dot
        {
            hostname = hostname.substring(0, hostname.length() - 1);
        }
        // Follows any CNAME chain already cached, so an alias is answered from its target's A
        // records.
        String hostPrimaryName = getPrimaryNameFromAlias(hostname);
        ips = ipResolutionFromCache(hostPrimaryName);
        if (ips == null)
        {
            // The request is sent through the first connection (host name to IP addresses query).
            int requestID = this.DNSConnections[0].dnsRequest(hostname, 0, timeout);

            if (requestID == -1) // No request done.
            {
                return null;
            }

            // still need to check as the name we received may be an alias name.
            hostPrimaryName = getPrimaryNameFromAlias(hostname);
            ips = ipResolutionFromCache(hostPrimaryName);
            return ips;
        }
        else
        {
            return ips;
        }
    }

    /**
     * Resolves a host name from its IP address.
     * 
     * @param ip
     *            the host IP address.
     * @param timeout
     *            the timeout in milliseconds.
     * @return the host name.
     * @throws IOException
     *             for I/O issues.
     */
    public String resolveHostFromIP(byte[] ip, int timeout)
        throws IOException
    {
        String hostname = hostnameResolutionFromCache(ip);
        if (hostname == null)
        {
            StringBuilder ipStringBuilder = new StringBuilder();
            // {192,0,2,10} becomes "10.2.0.192.IN-ADDR.ARPA"; the query builder lowercases it.
            ipStringBuilder.append(buildIPAddress(ip, true));
            ipStringBuilder.append(DNSConstants.REVERSE_RESOLUTION_SUFFIX);

            String ipHostname = ipStringBuilder.toString();
            // The request is sent through the first connection (IP address to host name query).
            int requestID = this.DNSConnections[0].dnsRequest(ipHostname, 1, timeout);

            if (requestID == -1) // No request done.
            {
                return null;
            }

            // PTR entries store the address in forward order, so the original input matches them.
            hostname = hostnameResolutionFromCache(ip);
            return hostname;
        }
        else
        {
            return hostname;
        }
    }

    /**
     * Reverse an IP address (raw format)
     * 
     * @param ip
     *            the IP address to reverse.
     * @return the reversed IP address.
     */
    public final static byte[] reverseIP(byte[] ip)
    {
        int ipLen = ip.length;
        int maxIndex = ipLen - 1;
        byte[] reverseIP = new byte[ipLen];
        for (int i = -1; ++i < ipLen;)
        {
            // Mirror index: {1,2,3,4} becomes {4,3,2,1}.
            reverseIP[maxIndex - i] = ip[i];
        }
        return reverseIP;
    }

    /**
     * Converts a raw IP to a String format.
     * 
     * @param ip
     *            the IP address to convert.
     * @param reverse
     *            true if the IP address should be reversed. false otherwise.
     * @return the IP as a String format.
     */
    public final static String buildIPAddress(byte[] ip, boolean reverse)
    {
        StringBuilder sb = new StringBuilder();
        byte[] tmpIp = ip;
        if (reverse)
        {
            tmpIp = reverseIP(ip);
        }
        // ipLen is the index of the last byte, which is appended after the loop without a trailing
        // dot. Masking with 0xFF prints the byte -56 as 200.
        int ipLen = ip.length - 1;
        for (int i = -1; ++i < ipLen;)
        {
            sb.append(tmpIp[i] & 0xFF);
            sb.append(".");
        }
        sb.append(tmpIp[ipLen] & 0xFF);
        return sb.toString();
    }

    /**
     * Gets the primary hostname from an alias if it is stored in cache.
     */
    private String getPrimaryNameFromAlias(String alias)
    {
        synchronized (this)
        {
            int i = DNSEntriesPtr + 1;
            while (--i >= 0)
            {
                DNSEntry entryCache = DNSEntries[i];
                if (entryCache.errorCode == 0 && entryCache.type == DNSConstants.TYPE_CNAME && entryCache.alias.equalsIgnoreCase(alias))
                {
                    // Recursion continues with the CNAME target until no alias entry matches, so
                    // "a"→"b"→"c" gives "c", and a name with no CNAME comes back unchanged. The
                    // lock is reentrant, so the nested call can take it again.
                    return getPrimaryNameFromAlias(entryCache.hostname);
                }
            }
        }
        return alias;
    }

    /**
     * Tries to get an IP address from the cache for a certain hostname.
     * 
     * @param hostname
     *            the hostname to resolve.
     * @return the IP address, or null if none has been found.
     */
    private byte[][] ipResolutionFromCache(String hostname)
    {
        int ipsPtr = -1;
        byte[][] ips = new byte[0][];

        synchronized (this)
        {
            int i = DNSEntriesPtr + 1;
            while (--i >= 0)
            {
                DNSEntry entry = DNSEntries[i];
                if (entry.errorCode == 0 && entry.type == DNSConstants.TYPE_A && entry.hostname.equalsIgnoreCase(hostname))
                {
                    try
                    {
                        // The array starts empty and grows one slot per match through the
                        // exception. On the first match ipsPtr is 0 and the length is 0, so a
                        // one-slot array is made; on the second, a two-slot array receives the
                        // first entry. Results come newest first.
                        ips[++ipsPtr] = entry.ip; // if contains no emplacement it is expanded.
                    }
                    catch (ArrayIndexOutOfBoundsException exception)
                    {
                        System.arraycopy(ips, 0, ips = new byte[ipsPtr + 1][], 0, ipsPtr);
                        ips[ipsPtr] = entry.ip;
                    }
                }
            }

            // An empty result becomes null, which the callers treat as not cached.
            return ips.length == 0 ? null : ips;
        }
    }

    /**
     * Tries to get a hostname entry from the cache for a certain IP address.
     * 
     * @param ip
     *            the IP address to resolve.
     * @return the hostname entry, or null if none has been found.
     */
    private String hostnameResolutionFromCache(byte[] ip)
    {
        synchronized (this)
        {
            int i = DNSEntriesPtr + 1;
            while (--i >= 0)
            {
                DNSEntry entry = DNSEntries[i];
                // A entries (name is the owner) and PTR entries (name is the record data) both
                // answer reverse lookups; the newest match wins.
                if (entry.errorCode == 0
                    && (entry.type == DNSConstants.TYPE_A || entry.type == DNSConstants.TYPE_PTR)
                    && rawIPsEquals(entry.ip, ip))
                {
                    return entry.hostname;
                }
            }

            return null;
        }
    }

    /**
     * Initialization of the DNS Resolver object creating new DNS connections.
     * 
     * @param DNSServerIPs
     *            A list of DNS server IP addresses. Each IP address must be on 4 bytes.
     * @param DNSPorts
     *            A list of DNS ports for each DNS in the DNSIPs list. Index must match.
     */
    protected void initialize(ArrayList<byte[]> DNSServerIPs, int[] DNSPorts)
    {
        if (DNSServerIPs.size() != DNSPorts.length)
        {
            throw new IllegalArgumentException("DNS server IPs and DNS server ports length are mismatching");
        }

        /* Instantiate DNS entries list with the default size. */
        this.DNSEntries = new DNSEntry[DNS_ENTRIES_DEFAULT_SIZE];

        /* Instantiate the DNS connections with the resolver. */
        setDNSConnections(DNSServerIPs, DNSPorts);

        /* Starts the connections. */
        startConnections();
    }

    /**
     * Generic method for starting the connections of an implementation.
     */
    protected void startConnections()
    {
    }

    /**
     * Adds a new entry in the cache.
     * 
     * @param entry
     *            the entry to add.
     */
    protected void addDNSEntry(DNSEntry entry)
    {
        synchronized (this)
        {
            try
            {
                // When the array is full, the increment makes the pointer equal to its length and
                // the store throws; the handler then doubles the array. With 10 slots, the 11th
                // entry sets the pointer to 10, a 20-slot array receives the first 10 entries, and
                // the new one goes to index 10.
                this.DNSEntries[++this.DNSEntriesPtr] = entry;
            }
            catch (ArrayIndexOutOfBoundsException exception)
            {
                // Add entry at the end of the array and expand it.
                System.arraycopy(this.DNSEntries, 0, this.DNSEntries = new DNSEntry[DNSEntriesPtr * 2], 0,
                        this.DNSEntriesPtr);
                this.DNSEntries[this.DNSEntriesPtr] = entry;
            }
        }
    }

    /**
     * Adds a new DNS connection.
     * 
     * @param connection
     *            the connection to add.
     */
    protected void addDNSConnection(DNSConnection connection)
    {
        // The array does not grow here; setDNSConnections sizes it to the server count first, so
        // each server gets exactly one slot.
        this.DNSConnections[++this.DNSConnectionsPtr] = connection;
    }

    /**
     * Prints the entries' list to the console.
     */
    public void printDNSEntries()
    {
        int i;

        System.out.println("**************************************");
        // Printed newest first, matching the lookup order.
        i = DNSEntriesPtr + 1;
        while (--i >= 0)
        {
            DNSEntry entry = DNSEntries[i];
            System.out.println("DNS Entry #" + i + " (requestId = " + entry.requestID + ")");
            if (entry.errorCode == 0)
            {
                System.out.print("Type: ");
                switch (entry.type)
                {
                case TYPE_A:
                    System.out.println("A");
                    System.out.println("Hostname : " + entry.hostname);
                    System.out.println("IP : " + DNSResolver.buildIPAddress(entry.ip, false));
                    break;
                case TYPE_CNAME:
                    System.out.println("CNAME");
                    System.out.println("Alias : " + entry.alias);
                    System.out.println("Primary Name : " + entry.hostname);
                    break;
                case TYPE_PTR:
                    System.out.println("PTR");
                    break;
                case TYPE_MX:
                    System.out.println("MX");
                    break;
                default:
                    System.out.println("Unknown Type " + entry.type);
                }
            }
            else
            {
                System.out.print("ERROR Code : ");
                System.out.println(entry.errorCode);
            }
            System.out.println("**************************************");
        }
    }

    /**
     * Update a new DNS servers list and reset the DNS entries cache.
     * 
     * @param servers
     *            the DNS server IP addresses, contacted on the default port.
     */
    public synchronized void setDNSConnections(ArrayList<byte[]> servers) {
        int[] ports = new int[servers.size()];
        for (int i = ports.length; --i >= 0;)
        {
            ports[i] = DEFAULT_PORT;
        }

        setDNSConnections(servers, ports);
    }

    /**
     * Update a new DNS servers list and reset the DNS entries cache.
     * 
     * @param servers
     *            the DNS server IP addresses.
     * @param ports
     *            the DNS server ports, one for each server.
     */
    private synchronized void setDNSConnections(ArrayList<byte[]> servers, int[] ports) {
        // Each old connection is closed before the arrays are replaced.
        DNSConnection[] DNSConnections = this.DNSConnections;
        int dnsConnectionsLen = DNSConnections == null ? 0 : DNSConnections.length;

        for (int i = -1; ++i < dnsConnectionsLen;)
        {
            DNSConnections[i].close();
        }

        dnsConnectionsLen = servers.size();
        this.DNSConnections = new DNSConnection[dnsConnectionsLen];
        this.DNSConnectionsPtr = -1;

        /*
         * Resets the cache.
         */
        this.DNSEntries = new DNSEntry[DNS_ENTRIES_DEFAULT_SIZE];
        this.DNSEntriesPtr = -1;
        // The list is kept by reference, not copied.
        this.DNSServerIPs = servers;
        boolean isPrimaryConnection = true;

        /*
         * Creates the connections, the first one being the primary one.
         */
        for (int i = -1; ++i < dnsConnectionsLen;)
        {
            byte[] DNSServerIP = servers.get(i);
            int DNSPort = ports[i];
            // Connections are added in list order, so DNSConnections[0], the only one the resolve
            // methods query, belongs to the first server in the list.
            addDNSConnection(new DNSConnection(this, DNSServerIP, DNSPort, isPrimaryConnection));
            if (isPrimaryConnection)
            {
                isPrimaryConnection = false;
            }
        }
    }
    
    /**
     * Returns true if 2 arrays of bytes are equal.
     * 
     * @param ip1
     *            the first IP in byte array format.
     * @param ip2
     *            the second IP in byte array format.
     * @return if all fields are equal.
     */
    private boolean rawIPsEquals(byte[] ip1, byte[] ip2)
    {
        int ip1Len = ip1.length;
        int ip2Len = ip2.length;

        if (ip1Len != ip2Len)
        {
            return false;
        }

        for (int i = -1; ++i < ip1Len;)
        {
            if (ip1[i] != ip2[i])
                return false;
        }
        return true;
    }
}
