/*
 * Holds one cached result of the resolver: either an answer's type, name and address or alias, or
 * an error entry with type -1 and a response code, each tagged with the ID of the request it
 * answered. The constructor sets only the type, host name and request ID. The IP, alias and error
 * code are filled in later by the setters, and until then they stay null or 0.
 */
package ej.net.dns;

/**
 * An entry of the DNS resolver's cache: one answer of a DNS response, or the error code of a response.
 */
public class DNSEntry
{
    /**
     * The type of the answer (TYPE_A, TYPE_CNAME, ...), -1 for an error.
     */
    int type;

    /**
     * The host name of the answer. For a CNAME answer, the primary name of the alias.
     */
    String hostname;

    /**
     * The alias of a CNAME answer.
     */
    String alias;

    /**
     * The IP address of the answer.
     */
    byte[] ip;

    /**
     * The error code of the response, 0 for none.
     */
    int errorCode;

    /**
     * The ID of the request answered.
     */
    int requestID;

    /**
     * Creates an entry.
     * 
     * @param type
     *            the type of the answer, -1 for an error.
     * @param hostname
     *            the host name of the answer.
     * @param TTL
     *            the time to live of the answer (in seconds), not kept.
     * @param requestID
     *            the ID of the request answered.
     * @param isAuthoritative
     *            if the response is authoritative, not kept.
     */
    public DNSEntry(int type, String hostname, int TTL, int requestID, boolean isAuthoritative)
    {
        // TTL and isAuthoritative are dropped here, so an entry carries no expiry or authority of
        // its own.
        this.type = type;
        this.hostname = hostname;
        this.requestID = requestID;
    }

    /**
     * Sets the error code of the response.
     * 
     * @param errorCode
     *            the error code (RCODE).
     */
    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    /**
     * Sets the IP address of the answer.
     * 
     * @param ip
     *            the IP address.
     */
    public void setIP(byte[] ip)
    {
        // The array is kept by reference, so later changes the caller makes to it show in the
        // entry.
        this.ip = ip;
    }

    /**
     * Sets the alias of a CNAME answer and its primary name, kept as the host name.
     * 
     * @param alias
     *            the alias.
     * @param primaryName
     *            the primary name of the alias.
     */
    public void setAlias(String alias, String primaryName)
    {
        this.alias = alias;
        // This replaces the host name given to the constructor: a CNAME entry ends up with the
        // primary name in hostname and the asked-for name in alias.
        this.hostname = primaryName;
    }
}
