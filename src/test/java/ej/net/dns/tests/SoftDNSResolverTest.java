/*
 * Runs the resolver against dnsmasq processes and raw datagram sockets, each bound to its own
 * loopback address. The raw sockets act as silent, malformed or mixed-record servers. Two shared
 * servers are started once; they give different addresses for the same name, so a test can tell
 * which server answered. Every started process goes into one list, and the teardown stops them
 * all. The soft resolver finds its servers through the JVM-wide system property dns.servers, which
 * each test sets before use, while DNSResolver is given raw server bytes directly.
 */
package ej.net.dns.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenreren.support.net.dns.SoftIPv4DNSResolver;

import ej.net.dns.DNSFormatException;
import ej.net.dns.DNSResolver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the resolver against real DNS servers (dnsmasq) on loopback addresses of the tests' own.
 */
class SoftDNSResolverTest
{
    /**
     * Each server listens on its own loopback address, so several of them can share port 53.
     */
    private static final String SERVER_A = "127.0.0.3";
    private static final String SERVER_B = "127.0.0.4";

    /**
     * Holds every process that startDnsmasq launches, including those of single tests. A process
     * that a test has already stopped is destroyed again at teardown, which has no further effect.
     */
    private static final List<Process> startedServers = new ArrayList<>();

    @BeforeAll
    static void startServers() throws IOException
    {
        // SERVER_A gives alpha two addresses and makes www its alias, while SERVER_B gives alpha
        // one other address, so each result shows which server was asked.
        startDnsmasq(SERVER_A, 53, "--host-record=alpha.example.test,192.0.2.10",
                "--host-record=alpha.example.test,192.0.2.11", "--cname=www.example.test,alpha.example.test");
        startDnsmasq(SERVER_B, 53, "--host-record=alpha.example.test,198.51.100.7");
    }

    @AfterAll
    static void stopServers() throws InterruptedException
    {
        for (Process server : startedServers)
        {
            stop(server);
        }
    }

    @Test
    void aliasGivesAllAddressesOfItsPrimaryName() throws UnknownHostException
    {
        // The property is global and an earlier test may have changed it, so each test sets it
        // before making its resolver.
        System.setProperty("dns.servers", SERVER_A);
        SoftIPv4DNSResolver dns = new SoftIPv4DNSResolver();
        // A fully qualified name ends with the root's dot.
        assertEquals(set("192.0.2.10", "192.0.2.11"), addresses(dns.getHostByName("www.example.test.")));
        // The case of a name does not matter: the query is sent lowercased.
        byte[][] ips = dns.getHostByName("WWW.Example.test");
        assertEquals(set("192.0.2.10", "192.0.2.11"), addresses(ips));
    }

    @Test
    void unknownNameOrNoServerEndsInUnknownHostException()
    {
        System.setProperty("dns.servers", SERVER_A);
        SoftIPv4DNSResolver dns = new SoftIPv4DNSResolver();
        assertThrows(UnknownHostException.class, () -> dns.getHostByName("nope.example.test"));

        // An empty list leaves the resolver no server to ask, and the assertion expects the
        // exception message to say so.
        System.setProperty("dns.servers", "");
        UnknownHostException noServer = assertThrows(UnknownHostException.class,
                () -> new SoftIPv4DNSResolver().getHostByName("alpha.example.test"));
        assertTrue(noServer.getMessage().contains("No DNS Server"));
    }

    @Test
    void changedServersListIsAskedNext() throws UnknownHostException
    {
        System.setProperty("dns.servers", SERVER_A);
        SoftIPv4DNSResolver dns = new SoftIPv4DNSResolver();
        assertEquals(set("192.0.2.10", "192.0.2.11"), addresses(dns.getHostByName("alpha.example.test")));

        // Only the property changes, not the resolver object, so the second lookup must pick up
        // the new list and must not return what SERVER_A gave.
        System.setProperty("dns.servers", SERVER_B);
        assertEquals(set("198.51.100.7"), addresses(dns.getHostByName("alpha.example.test")));
    }

    @Test
    void addressGivesItsNameOrUnknownHostException() throws UnknownHostException
    {
        System.setProperty("dns.servers", SERVER_A);
        SoftIPv4DNSResolver dns = new SoftIPv4DNSResolver();
        assertEquals("alpha.example.test", dns.getHostByAddr(InetAddress.getByName("192.0.2.11").getAddress()));
        assertThrows(UnknownHostException.class,
                () -> dns.getHostByAddr(InetAddress.getByName("192.0.2.99").getAddress()));
    }

    @Test
    void resolverAsksItsServersOnTheirPortsAndSwitchesServers() throws Exception
    {
        // A third server on a non-standard port checks that the constructor's port array is used;
        // stopServers ends it along with the rest.
        startDnsmasq("127.0.0.8", 10053, "--host-record=alpha.example.test,203.0.113.5");
        DNSResolver onPort = new DNSResolver(servers("127.0.0.8"), new int[] { 10053 });
        assertEquals(set("203.0.113.5"), addresses(onPort.resolveIPFromHost("alpha.example.test", 1000)));

        DNSResolver resolver = new DNSResolver(servers(SERVER_A));
        assertEquals(set("192.0.2.10", "192.0.2.11"),
                addresses(resolver.resolveIPFromHost("alpha.example.test", 1000)));
        // setDNSConnections swaps the server list of an existing resolver, and the same name then
        // resolves to SERVER_B's address.
        resolver.setDNSConnections(servers(SERVER_B));
        assertEquals(set("198.51.100.7"), addresses(resolver.resolveIPFromHost("alpha.example.test", 1000)));
    }

    @Test
    void answersAreCachedAndPrinted() throws Exception
    {
        String address = "127.0.0.6";
        Process server = startDnsmasq(address, 53, "--host-record=alpha.example.test,192.0.2.10",
                "--cname=www.example.test,alpha.example.test");
        DNSResolver resolver = new DNSResolver(servers(address));
        // Resolving the alias should cache both the CNAME entry and the A entry of its primary
        // name, and the printout below must show both.
        resolver.resolveIPFromHost("www.example.test", 1000);
        stop(server);

        // Answered from the cache: a request would find no server.
        assertEquals(set("192.0.2.10"), addresses(resolver.resolveIPFromHost("www.example.test", 1000)));

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so a failing print cannot
        // leave later tests writing into the buffer.
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try
        {
            resolver.printDNSEntries();
        }
        finally
        {
            System.setOut(out);
        }
        // Lines are joined by a plain \n: an A entry prints as hostname then IP, and a CNAME entry
        // as alias then primary name.
        assertTrue(printed.toString().contains("Hostname : alpha.example.test\nIP : 192.0.2.10"), printed::toString);
        assertTrue(printed.toString().contains("Alias : www.example.test\nPrimary Name : alpha.example.test"),
                printed::toString);
    }

    @Test
    void silentOrMalformedServerEndsInIOException() throws Exception
    {
        // Both sockets hold port 53 on their own addresses. Nothing ever reads the first one, so
        // requests to it time out; the second answers with a short datagram.
        try (DatagramSocket silent = new DatagramSocket(53, InetAddress.getByName("127.0.0.5"));
            DatagramSocket malformed = new DatagramSocket(53, InetAddress.getByName("127.0.0.7")))
        {
            // With a timeout of 200 the silent server never replies, and the resolver is expected
            // to wrap the SocketTimeoutException in an IOException.
            IOException timeout = assertThrows(IOException.class,
                    () -> new DNSResolver(servers("127.0.0.5")).resolveIPFromHost("alpha.example.test", 200));
            assertTrue(timeout.getCause() instanceof SocketTimeoutException);

            // The socket is already bound, so a request that arrives before the thread calls
            // receive is queued rather than lost.
            new Thread(() -> answerTooShort(malformed)).start();
            IOException format = assertThrows(IOException.class,
                    () -> new DNSResolver(servers("127.0.0.7")).resolveIPFromHost("alpha.example.test", 1000));
            assertTrue(format.getCause() instanceof DNSFormatException);
        }
    }

    @Test
    void answersOfOtherTypesAreSkipped() throws Exception
    {
        try (DatagramSocket server = new DatagramSocket(53, InetAddress.getByName("127.0.0.9")))
        {
            new Thread(() -> answerTxtThenA(server)).start();
            assertEquals(set("192.0.2.10"),
                    addresses(new DNSResolver(servers("127.0.0.9")).resolveIPFromHost("alpha.example.test", 1000)));
        }
    }

    /**
     * Answers the first request with its question, then a TXT record and an A record (192.0.2.10) for the name asked.
     */
    private static void answerTxtThenA(DatagramSocket socket)
    {
        try
        {
            // 512 bytes is the classic DNS-over-UDP limit, which is plenty for one question.
            DatagramPacket request = new DatagramPacket(new byte[512], 512);
            socket.receive(request);
            byte[] answers = { (byte) 0xC0, 12, 0, 16, 0, 1, 0, 0, 0, 60, 0, 4, 3, 'a', 'b', 'c',
                (byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, (byte) 192, 0, 2, 10 };
            // Copying the request keeps its ID and question, which a reply must echo; the records
            // are then appended after the question.
            byte[] reply = Arrays.copyOf(request.getData(), request.getLength() + answers.length);
            System.arraycopy(answers, 0, reply, request.getLength(), answers.length);
            reply[2] |= 0x80; // a response
            reply[7] = 2; // two answers
            socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
        }
        catch (IOException closed)
        {
            // the test has ended
        }
    }

    /**
     * Answers the first request with a datagram shorter than a DNS header.
     */
    private static void answerTooShort(DatagramSocket socket)
    {
        try
        {
            DatagramPacket request = new DatagramPacket(new byte[512], 512);
            socket.receive(request);
            // Four bytes is less than the 12-byte DNS header, so the resolver cannot even read the
            // counts and is expected to fail with a DNSFormatException cause.
            socket.send(new DatagramPacket(new byte[4], 4, request.getSocketAddress()));
        }
        catch (IOException closed)
        {
            // the test has ended
        }
    }

    /**
     * Starts dnsmasq on an address and port with the given records, once it serves them.
     */
    private static Process startDnsmasq(String address, int port, String... records) throws IOException
    {
        // --no-resolv and --no-hosts keep the system's files out. --local=/test/ answers names
        // under test only from the given records, so unknown names fail instead of being
        // forwarded. --bind-interfaces holds only the listen address, so instances on other
        // loopback addresses do not clash. --log-facility=- sends the log to stderr, which
        // redirectErrorStream merges into the stream read below.
        List<String> command = new ArrayList<>(Arrays.asList("dnsmasq", "--keep-in-foreground", "--log-facility=-",
                "--listen-address=" + address, "--port=" + port, "--bind-interfaces", "--no-resolv", "--no-hosts",
                "--local=/test/", "--pid-file="));
        command.addAll(Arrays.asList(records));
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The process is recorded before the wait for its start, so the teardown also stops one
        // whose start then fails.
        startedServers.add(server);
        BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // dnsmasq logs "started" once it listens, or why it stops.
        String said = "";
        // said holds the line before the current one; when the output ends, the exception carries
        // the last line dnsmasq printed.
        for (String line = ""; !line.contains("started"); said = line)
        {
            line = log.readLine();
            if (line == null)
            {
                throw new IOException("dnsmasq did not start: " + said);
            }
        }
        return server;
    }

    private static void stop(Process server) throws InterruptedException
    {
        server.destroy();
        server.waitFor();
    }

    private static ArrayList<byte[]> servers(String address) throws UnknownHostException
    {
        // Arrays.asList on one byte[] gives a list holding that one array, because a primitive
        // array is not spread as varargs.
        return new ArrayList<>(Arrays.asList(InetAddress.getByName(address).getAddress()));
    }

    private static Set<String> addresses(byte[][] ips)
    {
        // Comparing as sets makes the checks ignore the order in which the addresses come back.
        Set<String> addresses = new HashSet<>();
        for (byte[] ip : ips)
        {
            addresses.add(DNSResolver.buildIPAddress(ip, false));
        }
        return addresses;
    }

    private static Set<String> set(String... addresses)
    {
        return new HashSet<>(Arrays.asList(addresses));
    }
}
