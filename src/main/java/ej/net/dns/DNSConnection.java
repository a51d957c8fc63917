/*
 * Builds one DNS query datagram, sends it to a single server over a connection from an injected
 * IDatagramConnectionFactory, waits for one reply and parses it into DNSEntry records added to the
 * owning DNSResolver's cache. dnsRequest runs the steps in order: buildDatagram encodes the
 * header, labels, type and class, then the connection is opened, connected and sent on, and one
 * receive with the timeout follows. processDatagram then walks the header, skips the question
 * section and decodes each answer, following name compression through getHostnameFromData. Callers
 * read results from the resolver cache afterwards, not from the returned request ID.
 */
package ej.net.dns;

import com.fenreren.support.DependencyInjectionHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public class DNSConnection
    implements DNSConstants
{
    /**
     * True only for the connection DNSResolver creates for the first server in its list.
     */
    boolean isPrimaryConnection;
    /**
     * Holds the connection of the latest request. It is stored under the object lock so that
     * close, which takes the same lock, finds it. After the request it still refers to that
     * now-closed connection.
     */
    IDatagramConnection connection;
    byte[] DNSServerIP;
    int DNSServerPort;
    boolean isRunning;

    // DNS request part
    int DNSRequestIDPtr = 0;

    // DNS Response part
    DNSResolver resolver;
    /**
     * Resolved once when the class loads, so every DNSConnection shares one factory.
     */
    private static IDatagramConnectionFactory ConnectionFactory = getDatagramConnectionFactory();

    private static IDatagramConnectionFactory getDatagramConnectionFactory()
    {
        return (IDatagramConnectionFactory)DependencyInjectionHelper.getImplementation(IDatagramConnectionFactory.class, false);
    }

    /**
     * Initialize a DNS connection.
     * 
     * @param resolver
     *            the DNS resolver for incoming DNS responses.
     * @param DNSServerIP
     *            the DNS server IP address that responds to requests.
     * @param DNSServerPort
     *            the DNS server port that responds to requests
     * @param isPrimaryConnection
     *            if the current one is the primary connection.
     */
    protected DNSConnection(DNSResolver resolver, byte[] DNSServerIP, int DNSServerPort, boolean isPrimaryConnection)
    {
        this.resolver = resolver;
        this.isPrimaryConnection = isPrimaryConnection;
        this.DNSServerIP = DNSServerIP;
        this.DNSServerPort = DNSServerPort;
        this.isRunning = true;
    }

    /**
     * Sends a datagram DNS request and processes the response.
     * 
     * @param hostname
     *            the host name to find. Can be an alias or a hostname. Can be a reverse IP address name if
     *            typeOfQuery is 1.
     * @param typeOfQuery
     *            0: DNS query for hostnames to IP addresses. 1: DNS query for IP addresses to hostnames.
     * @param timeout
     *            the timeout in milliseconds.
     * @return the requestID of the last request. -1 for no request done.
     * @throws IOException
     *             for I/O issues.
     */
    protected int dnsRequest(String hostname, int typeOfQuery, int timeout)
        throws IOException
    {
        DatagramPacket datagramSender;

        /*
         * Build the request depending on the query type.
         */
        datagramSender = buildDatagram(hostname, typeOfQuery);

        if (datagramSender == null) // Bad datagram format
        {
            return -1; // -1 for no request done.
        }

        /*
         * Then receive datagram.
         */
        try (IDatagramConnection connection = ConnectionFactory.newDatagramConnection())
        {
            // Publishing under the lock that close also takes means close always acts on the
            // connection most recently opened here.
            synchronized (this)
            {
                this.connection = connection;
            }

            /*
             * Connects it (ensure to know the DNS server address)
             */
            connection.connect(InetAddress.getByAddress(DNSServerIP), DNSServerPort);

            connection.send(datagramSender);

            // Only one receive is done: the first datagram back from the connected server is taken
            // as the reply, and a timeout ends the request with an exception.
            DatagramPacket datagramReceiver = new DatagramPacket(new byte[DEFAULT_RECEIVING_DATAGRAM_LENGTH], DEFAULT_RECEIVING_DATAGRAM_LENGTH);
            connection.setSoTimeout(timeout);
            connection.receive(datagramReceiver);

            /* Process received datagram. */
            processDatagram(datagramReceiver);

        }
        catch (DNSFormatException formatException)
        {
            // Parse failures and socket errors, including a receive timeout, both reach the caller
            // as IOException. The try-with-resources has already closed the connection by then.
            throw new IOException(formatException);
        }
        catch (Exception exception)
        {
            throw new IOException(exception);
        }

        // Returns the ID counter used for this query. DNSResolver only compares it with -1 and
        // then reads the results from its cache.
        return DNSRequestIDPtr;
    }

    /**
     * Build the new DatagramPacket to send a DNS request to the DNS server.
     * 
     * @param hostname
     *            the host name to find. Can be an alias or a hostname.
     * @param typeOfQuery
     *            0: DNS query for hostnames to IP addresses. 1: DNS query for IP addresses to hostnames.
     * @return the DatagramPacket to be sent to the DNS server.
     * @throws IOException
     *             for I/O issues.
     */
    private DatagramPacket buildDatagram(String hostname, int typeOfQuery)
        throws IOException
    {
        // into the DNS protocol index 0 is supposed to be the index containing the most important byte.

        /*
         * Computes the length of the DNS request datagram payload to send.
         */
        int lengthOfTheDataToSend = computeLengthToSend(hostname);
        byte[] dataToSend = new byte[lengthOfTheDataToSend];
        // computeLengthToSend only sizes the stream's initial buffer; the real packet length comes
        // from toByteArray below.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(lengthOfTheDataToSend);
            DataOutputStream datagramBuff = new DataOutputStream(bos))
        {
            /* Generate request ID */
            int requestID = ++this.DNSRequestIDPtr;
            datagramBuff.writeShort(requestID);

            /* OPCODE is 4 bits which defines the DNS queries type. */
            /* Request type and flags */
            if (typeOfQuery == 0) { // host name to IP addresses
                // 0x01 sets only the recursion-desired bit in the first flag byte, leaving QR 0
                // (query) and OPCODE 0 (standard query).
                datagramBuff.write(0x01);
            } else if (typeOfQuery == 1) { // IP address to host name
                datagramBuff.write(0x01); // 00000001b: standard query (PTR question), recursion desired
            } else if (typeOfQuery == 2) {
                datagramBuff.write(0x11);// 00010001b
            }
            // The second flag byte carries RA, Z and RCODE, all zero in a query.
            datagramBuff.write(0x00);

            /* Questions count. */
            datagramBuff.writeShort(0x01);

            /* Answer RRs count. */
            datagramBuff.writeShort(0x00);

            /*
             * Authority RRs count.
             */
            datagramBuff.writeShort(0x00);

            /*
             * Additional RRs count
             */
            datagramBuff.writeShort(0x00);

            /*
             * Split hostname into labels
             */
            byte[][] labels = splithostname(hostname);

            /*
             * Write pascal strings for the labels
             */
            for (int i = -1; ++i < labels.length;)
            {
                byte[] label = labels[i];
                datagramBuff.write(label.length);
                datagramBuff.write(label);
            }

            /*
             * End of label
             */
            datagramBuff.write(0x00);

            /*
             * Type of query
             */
            if (typeOfQuery == 0) {
                // TYPE_A asks for IPv4 addresses; TYPE_PTR asks for the host name behind a reverse
                // in-addr.arpa name.
                datagramBuff.writeShort(TYPE_A);
            } else if (typeOfQuery == 1) {
                datagramBuff.writeShort(TYPE_PTR);
            }

            /*
             * Class of query (IN for Internet)
             */
            datagramBuff.writeShort(CLASS_IN);

            /* Extract the datagram payload. */
            byte[] datagramPacketBuff = bos.toByteArray();

            return new DatagramPacket(datagramPacketBuff, datagramPacketBuff.length);
        }
    }

    /**
     * Computes the length to send for the DatagramPacket payload.
     * 
     * @param hostname
     *            DNS entry to send.
     * @return the length to send.
     */
    private int computeLengthToSend(String hostname)
    {
        int lengthToSend = DNS_HEADER_LENGTH;

        /*
         * Number of labels in the DNS request.
         */
        int labelsLength = hostnameLabelsLength(hostname);

        /*
         * Room for the hostname, one length byte per label and the terminating '0' byte.
         */
        lengthToSend += hostname.length() + labelsLength + 1;

        /*
         * 4 bytes for sending type and class which represent the type and the class of queries.
         */
        lengthToSend += 4;

        return lengthToSend;
    }

    /**
     * Return the number of labels into the DNS request.
     * 
     * @param hostname
     *            the DNS request.
     * @return the number of labels.
     */
    public int hostnameLabelsLength(String hostname)
    {
        int nbDot = 0;

        for (int i = -1; ++i < hostname.length();)
        {
            if (hostname.charAt(i) == '.')
            {
                nbDot++;
            }
        }
        return nbDot + 1;
    }

    /**
     * Splits the DNS request to match with the DNS query to send.
     * 
     * @param hostname
     *            the DNS request.
     * @return a matrix containing a DNS format request.
     */
    public byte[][] splithostname(String hostname)
    {
        // Labels are lowercased before encoding. The label count comes from the original string,
        // which has the same dots.
        String tmphostname = hostname.toLowerCase();
        int labelsLength = hostnameLabelsLength(hostname);

        byte[][] labels = new byte[labelsLength][];
        int labelsInsertionPtr = -1;

        int tmphostnameLength = tmphostname.length();
        int lastDotIndex = -1;
        for (int i = -1; ++i < tmphostnameLength;)
        {
            // A label ends at each dot and also at the last character, so the final label, which
            // has no dot after it, is emitted too.
            if (tmphostname.charAt(i) == '.' || i == tmphostnameLength - 1)
            {
                if (i == tmphostnameLength - 1)
                // the last label goes up to the end of the hostname
                {
                    // Moving i to the length makes substring include the last character and also
                    // ends the loop. For "a.bc", i=1 yields "a"; then i=3 is last, i becomes 4 and
                    // yields "bc".
                    i = tmphostnameLength;
                }
                String label = tmphostname.substring(lastDotIndex + 1, i);
                // getBytes uses the platform default charset.
                labels[++labelsInsertionPtr] = label.getBytes();

                lastDotIndex = i;
            }
        }
        return labels;
    }

    /**
     * Process the received datagram by extracting the different data into the datagram.
     * 
     * @param datagramReceiver
     *            the received DNS response.
     * @throws DNSFormatException
     *             if the datagram is shorter than a DNS header.
     * @see rfc 1035 for more details.
     */
    protected void processDatagram(DatagramPacket datagramReceiver)
        throws DNSFormatException
    {
        DNSEntry entry;
        boolean isAuthoritative = false;
        int datagramLength = datagramReceiver.getLength();
        // Anything shorter than the 12 header bytes is rejected, and dnsRequest wraps the
        // DNSFormatException in an IOException.
        if (datagramLength < DNS_HEADER_LENGTH) {
            throw new DNSFormatException("Datagram length is shorter than expected.");
        }
        // The stream is bounded to the received length. The ptr counter below tracks the same
        // offset into the raw array, so getHostnameFromData can follow compression pointers, which
        // are offsets from the start of the message.
        DataInputStream datagramBuff = new DataInputStream(new ByteArrayInputStream(datagramReceiver.getData(), 0,
                datagramLength));
        // A truncated or malformed body ends the parse quietly through the IOException catch at
        // the end, and entries already added stay in the cache.
        try {
            /* Processing DNS header */

            /*
             * Gets the requestID of the datagram response.
             */
            short requestId = datagramBuff.readShort();

            /*
             * Gets the flags below by extracting them from the response byte and dispatching them.
             * flags = "[QR|OPCODE|AA|TC|RD] [RA|UZ|AuthData|CD|EZ$RCODE] [QDCOUNT] [ANCOUNT] [NSCOUNT] [ARCOUNT]"
             */
            byte controlBitsFirstPart = datagramBuff.readByte();
            // Datagrams without the QR bit are dropped without adding any entry, so the caller
            // then finds nothing new in the cache.
            if ((controlBitsFirstPart & 0x80) != 0x80) // QR bit is a response
                return;

            // The AA bit is copied into every answer entry built from this datagram.
            if ((controlBitsFirstPart & 0x04) != 0) // isAuthorative ? check if response is OK.
            {
                isAuthoritative = true;
            }

            byte controlBitsSecondPart = datagramBuff.readByte();
            // RCODE is the low four bits, so a second flag byte of 0x83 gives 3.
            int errorCode = controlBitsSecondPart & 0x000F;
            if (errorCode != 0) // errorCode check for response management
            {
                // A non-zero RCODE becomes a single error entry with type -1 and no name, and the
                // answer section is not read. Cache lookups skip entries whose errorCode is not 0.
                DNSEntry dnsEntry = new DNSEntry(-1, null, 0, requestId, false);
                dnsEntry.setErrorCode(errorCode);
                this.resolver.addDNSEntry(dnsEntry);
                return;
            }

            /*
             * Number of question block.
             */
            short nbQuestion = datagramBuff.readShort();
            /*
             * Number of answer block.
             */
            short nbAnswer = datagramBuff.readShort();

            /*
             * The authority (NSCOUNT) and additional (ARCOUNT) counts are not used here.
             */
            datagramBuff.readShort();
            datagramBuff.readShort();

            // ptr starts just past the header at offset 12 and is advanced for every byte taken
            // from the stream, so both stay on the same position.
            int ptr = DNS_HEADER_LENGTH;
            // Each question holds a name, QTYPE and QCLASS. These are only stepped over, because
            // the answers carry the data.
            while (--nbQuestion >= 0)
            {
                /*
                 * Compute total length of the current questionRR
                 */
                byte currentValue = datagramBuff.readByte();
                ptr += 1;
                boolean isTerminated = true;
                // iteration is not suitable here as we need to skip parts
                while (isTerminated)
                {
                    // A compression pointer occupies two bytes and ends the name, so one more byte
                    // is consumed and the walk stops.
                    if (isPointer(currentValue))
                    {
                        // skip one byte , read next byte, terminate loop
                        datagramBuff.readByte();
                        ptr += 1;
                        isTerminated = false;
                    }
                    else if (currentValue != 0)
                    {
                        // skip n-bytes, read name byte
                        ptr += datagramBuff.skipBytes(currentValue);
                        // The label's bytes were skipped just above; this reads the next length
                        // byte, or the 0 that ends the name. skipBytes adds to ptr the count it
                        // actually skipped.
                        currentValue = datagramBuff.readByte();
                        ptr += 1;
                    }
                    else // can only be 0 if last byte or non compressed style (according to rfc1035/4.1.4)
                    {
                        // A zero length byte ends an uncompressed name.
                        isTerminated = false;
                    }
                }

                // QTYPE and QCLASS, 2 bytes each
                datagramBuff.readShort();
                ptr += 2;
                datagramBuff.readShort();
                ptr += 2;
            }

            // Each answer is decoded starting at the current ptr, and the stream is then advanced
            // past the whole record.
            while (--nbAnswer >= 0)
            {
                int type = 0;

                /*
                 * Extract different parts of the answer into the DNS response
                 */

                /*****************************************
                 * GETTING HOSTNAME OF THE CURRENT ANSWER*
                 ******************************************/
                byte[] data = datagramReceiver.getData();
                // rfc 1035 only describe name compression for a compressed label: it is assumed that the second
                // pointing byte is the one to use to reach the original non-compressed hostname sequence

                String hostname = getHostnameFromData(data, ptr);
                // The owner name was already decoded from the raw array, following pointers. The
                // stream still has to move past its encoded form, which this loop does the same
                // way as the question walk.
                byte currentValue = datagramBuff.readByte();
                ptr += 1;

                /*
                 * Compute total length of the current answerRR
                 */
                boolean isTerminated = true;
                // iteration is not suitable here as we need to skip parts
                while (isTerminated)
                {
                    if (isPointer(currentValue))
                    {
                        // skip one byte , read next byte, terminate loop
                        datagramBuff.readByte();
                        ptr += 1;
                        isTerminated = false;
                    }
                    else if (currentValue != 0)
                    {
                        // skip n-bytes, read name byte
                        ptr += datagramBuff.skipBytes(currentValue);
                        currentValue = datagramBuff.readByte();
                        ptr += 1;
                    }
                    else // can only be 0 if last byte or non compressed style (according to rfc1035/4.1.4)
                    {
                        isTerminated = false;
                    }
                }

                // answerType Reading
                type = datagramBuff.readShort();
                ptr += 2;

                // answerClass Reading
                short answerClass = datagramBuff.readShort();
                ptr += 2;

                // answerTTL Reading
                int TTL = datagramBuff.readInt();
                ptr += 4;

                // answerResourceDataLength Reading
                short ResourceDataLength = datagramBuff.readShort();
                ptr += 2;
                // RDLENGTH is read as unsigned, and resourceDataEnd is where the next record
                // starts; ptr 40 and RDLENGTH 4 give 44.
                int resourceDataEnd = ptr + (ResourceDataLength & 0x0000FFFF);

                byte[] ip = null;

                // The type is masked to unsigned both for the entry and for the switch.
                entry = new DNSEntry(type & 0x0000FFFF, hostname, TTL, requestId, isAuthoritative);

                switch (type & 0x0000FFFF) {
                    case TYPE_A:
                        // DNS_RESOLVE
                        if (answerClass == CLASS_IN) {
                            int lengthReading = ResourceDataLength & 0x0000FFFF;
                            // An A record whose data is not exactly 4 bytes is still cached, but
                            // without an IP.
                            if (lengthReading == 4) {
                                ip = new byte[4];
                                datagramBuff.read(ip, 0, 4);
                                ptr += lengthReading;
                                /* Add entry in resolver. */
                                entry.setIP(ip);
                            } else {
                                ptr += datagramBuff.skipBytes(lengthReading);
                            }
                        }

                        break;
                    case TYPE_PTR:
                        // DNS_RESOLVE: the owner name is d.c.b.a.in-addr.arpa, the data the host name
                        if (answerClass == CLASS_IN) {
                            // A PTR owner such as "4.3.2.1.in-addr.arpa" splits into labels whose
                            // first four hold the address backwards. The loop sets
                            // ip[0]=reversedIP[3] down to ip[3]=reversedIP[0], giving {1,2,3,4}. A
                            // non-numeric label throws NumberFormatException, which dnsRequest
                            // wraps in IOException.
                            String[] reversedIP = hostname.split("\\.");
                            ip = new byte[4];
                            for (int i = 4; --i >= 0;) {
                                ip[3 - i] = (byte) Integer.parseInt(reversedIP[i]);
                            }
                            entry.setIP(ip);
                            // The record data is itself a name and is read from ptr. The stream is
                            // not moved here; the skip after the switch passes over it.
                            entry.hostname = getHostnameFromData(data, ptr);
                        }
                        break;
                    case TYPE_MX:
                        // MX records are cached with only their owner name.
                        break;
                    case TYPE_CNAME:
                        // DNS_RESOLVE
                        if (answerClass == CLASS_IN) {
                            int skippedNameBytes = ResourceDataLength & 0x0000FFFF;

                            // A CNAME's record data is the target name, decoded here before the
                            // stream is moved over it. The entry is cached with both names, which
                            // DNSResolver.getPrimaryNameFromAlias uses to follow the chain.
                            String primaryName = getHostnameFromData(data, ptr);
                            entry.setAlias(hostname, primaryName);

                            ptr += datagramBuff.skipBytes(skippedNameBytes);
                        }
                        break;
                    default:
                        break;
                }
                // skip the data that the record's type or class leaves unread
                ptr += datagramBuff.skipBytes(resourceDataEnd - ptr);
                // Skipping to resourceDataEnd covers whatever the case left unread (0 bytes after
                // an A read, all of it for MX or unknown types), so the next record starts
                // aligned. Every answer is added to the cache whatever its type.
                this.resolver.addDNSEntry(entry);
            }
        } catch (IOException ignored) {
            // nothing to do
        }
    }

    private String getHostnameFromData(byte[] data, int ptr)
        throws IOException
    {
        // At the top level, the name's own first offset is its start, so any pointer inside it
        // must point earlier.
        return getHostnameFromData(data, ptr, ptr);
    }

    /**
     * Reads a name starting at the given offset. A compression pointer must refer to an offset located before the
     * start of the sequence of labels that contains it, as required by rfc 1035/4.1.4.
     */
    private String getHostnameFromData(byte[] data, int ptr, int nameStart)
        throws IOException
    {
        if (ptr < 0 || ptr >= data.length)
        {
            throw new IOException("Name offset out of bounds.");
        }
        StringBuilder sb = new StringBuilder();
        // rfc 1035 only describe name compression for a compressed label: it is assumed that the second
        // pointing byte is the one to use to reach the original non-compressed hostname sequence

        byte currentValue = data[ptr++];
        if (isPointer(currentValue))
        {
            if (ptr >= data.length)
            {
                throw new IOException("Name offset out of bounds.");
            }
            byte nextByte = data[ptr];
            // The pointer offset is the low 14 bits of the two bytes, so C0 0C gives offset 12:
            // the first question's name, right after the header.
            int ptrPosition = (currentValue & 0x3f) << 8 | (nextByte & 0xFF);
            int target = ptrPosition & 0x3FFF;
            // Each jump must land before the start of the name it was found in, and the target
            // then becomes the new start. Offsets therefore strictly decrease, and a pointer loop
            // cannot recurse forever.
            if (target >= nameStart)
            {
                throw new IOException("Invalid name compression pointer.");
            }
            return getHostnameFromData(data, target, target);
        }
        else if (currentValue != 0)
        {
            // characters is one less than the label length, so dst gets exactly the label's bytes;
            // for 3 'w' 'w' 'w' it copies three bytes.
            int characters = -1 + (currentValue & 0xFF);
            if (ptr + characters + 1 > data.length)
            {
                throw new IOException("Label length out of bounds.");
            }
            byte[] dst = new byte[characters + 1];
            System.arraycopy(data, ptr, dst, 0, characters + 1);
            sb.append(new String(dst));
            // The rest of the name is read from just after this label, keeping nameStart so later
            // pointers are checked against the same start. An empty remainder (the 0 byte) means
            // this was the last label; otherwise a dot joins the parts.
            String s = getHostnameFromData(data, ptr + characters + 1, nameStart);
            if (s.length() == 0)
            {
                return sb.toString();
            }
            else
            {
                return sb.append('.').append(s).toString();
            }
        }
        else
        // can only be 0 if last byte or non compressed style (according to rfc1035/4.1.4)
        {
            return sb.toString();
        }
    }

    private boolean isPointer(byte value)
    {
        // A byte with both top bits set (0xC0 to 0xFF unsigned) starts a compression pointer.
        // Masking first keeps Java's negative bytes from failing the comparison.
        return (((value) & 0x000000FF) >= 0x000000C0);
    }

    /**
     * Stops the connection object.
     */
    public void close()
    {
        // close acts only on whichever connection dnsRequest stored last, and any exception from
        // closing it is ignored.
        synchronized (this)
        {
            if (this.connection != null)
            {
                try
                {
                    this.connection.close();
                }
                catch (Exception ignored)
                {
                    // nothing to do
                }
            }
        }
    }

}
