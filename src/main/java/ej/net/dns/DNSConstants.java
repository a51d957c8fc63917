/*
 * Shared constants for the DNS client: the server port, the receive buffer size, the header
 * length, and the record type, class and RCODE values it writes and compares. DNSConnection and
 * DNSResolver implement this interface to use them unqualified.
 */
package ej.net.dns;

public interface DNSConstants
{
    /**
     * The port used for DNS requests.
     */
    public final static int DEFAULT_PORT = 53;

    /**
     * Default time to live cached DNS entries.
     */
    public final static int DEFAULT_TTL = 60;

    /**
     * Suffix added for reverse name resolution.
     */
    public final static String REVERSE_RESOLUTION_SUFFIX = ".IN-ADDR.ARPA";

    /**
     * The default length of the size of the datagram that receives the DatagramPacket on the DNS Server.
     */
    public final static int DEFAULT_RECEIVING_DATAGRAM_LENGTH = 1024;

    /**
     * Flags for DNS request.
     */
    public final static int QR_QUERY = 0;
    /**
     * QR is 1 in responses; DNSConnection tests it directly as bit 0x80 of the first flag byte.
     */
    public final static int QR_RESPONSE = 1;

    public final static int OPCODE_STD_QUERY = 0;
    public final static int OPCODE_IQUERY = 1;
    public final static int OPCODE_STATUS_QUERY = 2;

    /**
     * Length of the DNS datagram header (12 bytes) that represents:
     * 
     * - 16bits for the identifier of the DNSDataGram.
     * 
     * - 1bit for QR (0 for query and 1 for response) - 4bits for OPCODE - 1bit for authoritative answer - 1bit TC -
     * 1bit RD - 1bit RA - 3bits for Z - 4bits for RCODE
     * 
     * - 16bits for QDCOUNT - 16bits for ANCOUNT - 16bits for NSCOUNT - 16bits for ARCOUNT
     */
    public final static int DNS_HEADER_LENGTH = 12;

    /**
     * Constants for DNS responses
     */
    public final static int TYPE_A = 1;
    /**
     * These are the numeric codes carried in the TYPE and CLASS fields of questions and records,
     * compared after masking to unsigned.
     */
    public final static int TYPE_CNAME = 5;
    public final static int TYPE_PTR = 12; // IPv4 only
    public final static int TYPE_MX = 15;
    public final static int CLASS_IN = 1;

    /**
     * Constants for DNS responses error codes.
     * 
     * @see rfc1035
     */
    public final static int ERROR_SERVER_FAILURE = 0X0002;
}
