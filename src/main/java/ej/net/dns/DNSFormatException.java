/*
 * A checked exception with only a message, seen by the tests as the cause of an IOException.
 */
package ej.net.dns;

/**
 * Thrown when a DNS response does not have the DNS format.
 */
public class DNSFormatException
    extends Exception
{
    /**
     * Creates the exception.
     * 
     * @param message
     *            the detail message.
     */
    public DNSFormatException(String message)
    {
        super(message);
    }
}
