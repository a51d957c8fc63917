/*
 * Adapts a platform DatagramSocketImpl, obtained through dependency injection, to the datagram
 * connection interface. The constructor creates the socket at once. connect records the peer
 * address and port, and send stamps them on every outgoing packet, so connect must come before
 * send. Timeout and receive calls pass straight to the underlying socket.
 */
package java.net;

import com.fenreren.support.DependencyInjectionHelper;
import com.fenreren.support.net.IDatagramSocketImplFactory;

import ej.net.dns.IDatagramConnection;

import java.io.IOException;

/**
 * DatagramSocketImpl implementation of {@link IDatagramConnection}.
 */
public class DatagramSocketImplConnection implements IDatagramConnection {

	private final IDatagramSocketImplFactory factory;
	private final DatagramSocketImpl impl;
	/**
	 * Set only by connect and read by send for each packet.
	 */
	private InetAddress host;
	private int port;

	/**
	 * Creates a connection using the injected factory.
	 * 
	 * @throws SocketException
	 *             if the underlying socket cannot be created
	 */
	public DatagramSocketImplConnection() throws SocketException {
		factory = (IDatagramSocketImplFactory) DependencyInjectionHelper.getImplementation(IDatagramSocketImplFactory.class);
		impl = factory.createDatagramSocketImpl(false);
		// Allocates the underlying socket so that later connect, send and receive calls on impl
		// have one to act on.
		impl.create();
	}

	@Override
	public void close() throws Exception {
		impl.close();
	}

	@Override
	public void connect(InetAddress addr, int port) throws SocketException {
		impl.connect(addr, port);
		host = addr;
		this.port = port;
	}

	@Override
	public void send(DatagramPacket p) throws IOException {
		// Overwrites any destination already set on the packet with the connected peer.
		p.setSocketAddress(new InetSocketAddress(host, port));
		impl.send(p);
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		// The int is boxed to an Integer, since setOption takes an Object value.
		impl.setOption(SocketOptions.SO_TIMEOUT, timeout);
	}

	@Override
	public void receive(DatagramPacket p) throws IOException {
		impl.receive(p);
	}

}
