/*
 * The datagram operations DNSConnection uses: connect to one server, send the query, set the
 * receive timeout and receive the reply. close comes from AutoCloseable, for try-with-resources.
 */
package ej.net.dns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

public interface IDatagramConnection extends AutoCloseable {
    void connect(InetAddress address, int DNSServerPort) throws SocketException;
    void send(DatagramPacket datagramSender) throws IOException;
    void setSoTimeout(int timeout) throws SocketException;
    void receive(DatagramPacket datagramReceiver) throws IOException;
}
