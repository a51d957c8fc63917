/*
 * Creates a new IDatagramConnection for each DNS query.
 */
package ej.net.dns;

import java.net.SocketException;

public interface IDatagramConnectionFactory {
    IDatagramConnection newDatagramConnection() throws SocketException;
}
