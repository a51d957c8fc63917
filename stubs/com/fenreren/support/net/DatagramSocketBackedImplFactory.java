/*
 * Stand-in for the embedded platform's datagram socket implementation (the platform can't be had here): it hands on
 * to a java.net.DatagramSocket.
 */
package com.fenreren.support.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Makes datagram socket implementations that hand on to a java.net.DatagramSocket.
 */
public class DatagramSocketBackedImplFactory implements IDatagramSocketImplFactory
{
	@Override
	public DatagramSocketImpl createDatagramSocketImpl(boolean flag)
	{
		return new DatagramSocketBackedImpl();
	}

	/**
	 * A datagram socket implementation over a java.net.DatagramSocket, for the members the DNS client calls.
	 */
	static class DatagramSocketBackedImpl extends DatagramSocketImpl
	{
		private DatagramSocket socket;

		@Override
		protected void create() throws SocketException
		{
			socket = new DatagramSocket();
		}

		@Override
		protected void connect(InetAddress address, int port) throws SocketException
		{
			socket.connect(address, port);
		}

		@Override
		protected void send(DatagramPacket p) throws IOException
		{
			socket.send(p);
		}

		@Override
		protected void receive(DatagramPacket p) throws IOException
		{
			socket.receive(p);
		}

		@Override
		public void setOption(int optID, Object value) throws SocketException
		{
			if (optID != SO_TIMEOUT)
			{
				throw unsupported();
			}
			socket.setSoTimeout((Integer) value);
		}

		@Override
		protected void close()
		{
			socket.close();
		}

		private static SocketException unsupported()
		{
			return new SocketException("Not supported by this stand-in");
		}

		@Override
		protected void bind(int lport, InetAddress laddr) throws SocketException
		{
			throw unsupported();
		}

		@Override
		protected int peek(InetAddress i) throws IOException
		{
			throw unsupported();
		}

		@Override
		protected int peekData(DatagramPacket p) throws IOException
		{
			throw unsupported();
		}

		@Override
		@Deprecated
		protected void setTTL(byte ttl) throws IOException
		{
			throw unsupported();
		}

		@Override
		@Deprecated
		protected byte getTTL() throws IOException
		{
			throw unsupported();
		}

		@Override
		protected void setTimeToLive(int ttl) throws IOException
		{
			throw unsupported();
		}

		@Override
		protected int getTimeToLive() throws IOException
		{
			throw unsupported();
		}

		@Override
		protected void join(InetAddress inetaddr) throws IOException
		{
			throw unsupported();
		}

		@Override
		protected void leave(InetAddress inetaddr) throws IOException
		{
			throw unsupported();
		}

		@Override
		protected void joinGroup(SocketAddress mcastaddr, NetworkInterface netIf) throws IOException
		{
			throw unsupported();
		}

		@Override
		protected void leaveGroup(SocketAddress mcastaddr, NetworkInterface netIf) throws IOException
		{
			throw unsupported();
		}

		@Override
		public Object getOption(int optID) throws SocketException
		{
			throw unsupported();
		}
	}
}
