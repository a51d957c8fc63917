/*
 * Resolves each command-line argument with the soft IPv4 resolver. An argument shaped as four
 * dot-separated digit groups is turned into raw bytes and looked up by address. Any other argument
 * is looked up by name, and all its addresses are printed on one line. An unknown host prints the
 * exception's message, and the loop goes on to the next argument.
 */
import com.fenreren.support.net.dns.SoftIPv4DNSResolver;

import ej.net.dns.DNSResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Does the platform's part: creates the IDNS and, for each argument, prints the addresses of a name or the name of a
 * dotted IPv4 address.
 */
public class Lookup
{
    public static void main(String[] args) throws Exception
    {
        SoftIPv4DNSResolver dns = new SoftIPv4DNSResolver();
        for (String arg : args)
        {
            try
            {
                if (arg.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
                {
                    // InetAddress.getByName only parses a dotted IPv4 literal and does no lookup,
                    // so the bytes passed on come straight from the argument.
                    System.out.println(arg + ": " + dns.getHostByAddr(InetAddress.getByName(arg).getAddress()));
                }
                else
                {
                    StringBuilder addresses = new StringBuilder(arg + ":");
                    for (byte[] ip : dns.getHostByName(arg))
                    {
                        addresses.append(' ').append(DNSResolver.buildIPAddress(ip, false));
                    }
                    System.out.println(addresses);
                }
            }
            catch (UnknownHostException e)
            {
                System.out.println(arg + ": " + e.getMessage());
            }
        }
    }
}
