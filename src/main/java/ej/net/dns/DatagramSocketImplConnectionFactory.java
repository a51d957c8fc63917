/*
 * Gives DNSConnection datagram connections backed by DatagramSocketImplConnection, creating a new
 * one on each call.
 */
package ej.net.dns;

import java.net.DatagramSocketImplConnection;
import java.net.SocketException;

/**
 * The default implementation of IDatagramConnectionFactory for java.net stack.
 */
public class DatagramSocketImplConnectionFactory implements IDatagramConnectionFactory {

    @Override
    public IDatagramConnection newDatagramConnection() throws SocketException {
        return new DatagramSocketImplConnection();
    }

}
