/*
 * Reads broadcast destinations from data/destination.ini under the working directory when the
 * reader is constructed. Blank lines and "#" comments are skipped, "AutoDiscovery on|off" lines
 * set a flag, and every other line goes through parseToken and switchState, a small state machine
 * for "network = A netmask = M port = P" pairs. Each accepted address is passed with its mask
 * through maskNetAddress, which sets all host bits to 1 to form a broadcast address. When the file
 * is absent, unreadable or has no entry lines, a default destination built from the local host
 * address and its class-based mask is used instead.
 */
package com.galtetix.ea.accessserver;

import com.galtetix.ea.accessserver.common.FileUtil;
import com.galtetix.ea.accessserver.common.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is charged with reading data/destination.ini file, which should contain
 * broadcasting destinations.
 *
 */

public class BroadcastDestinationReader {
    private static final String DESTINATION_INI_FILENAME = "data" + File.separator + "destination.ini";
    /**
     * State codes are distinct bit values; switchState matches them by the literal numbers in its
     * case labels, so changing a value here needs the same change there.
     */
    static int IS_START = 0;
    static int IS_NETWORK = 1;
    static int IS_NETMASK = 2;
    static int IS_PORT = 4;
    static int IS_USER = 8;
    static int LOOK4ADDR = 16;
    static int LOOK4MASK = 32;
    static int LOOK4PORT = 64;
    static int LOOK4USER = 128;
    static int IS_END = 256;
    static int IS_ERROR = -1;

    /**
     * m_Address, m_Mask and m_Port carry over from one parseLine call to the next, so a key left
     * out of a line keeps the previous line's value: after a successful line its masked address,
     * after a failed line a null address and port -1.
     */
    int m_State;
    String m_Address;
    String m_Mask;
    /**
     * Port used when no line gives one, and by the default destination.
     */
    int m_Port = 2222;
    boolean m_AutoDiscoveryEnabled = false;
    BroadcastDestination[] m_Destinations = null;

    public BroadcastDestinationReader() {
        File iniFile = getDestinationFile();
        FileInputStream fin = null;
        if (iniFile != null) {
            try {
                // Open an input stream
                fin = new FileInputStream(iniFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
                String line;
                Vector vc = new Vector();
                while ((line = reader.readLine()) != null) {
                    String trimed = line.trim();
                    // Matching is done on the trimmed line, but the original line is queued, since
                    // the tokenizer discards spaces and tabs anyway.
                    if (trimed.equals("") || trimed.startsWith("#")) {
                        // skip empty line or comment
                    } else if (trimed.startsWith("AutoDiscovery")) {
                        // "AutoDiscovery" must match case-sensitively while its on/off value does
                        // not; any other value leaves the flag as it was, and the last such line
                        // wins.
                        String p = trimed.substring("AutoDiscovery".length()).trim();
                        if (p.equalsIgnoreCase("off")) {
                            m_AutoDiscoveryEnabled = false;
                        } else if (p.equalsIgnoreCase("on")) {
                            m_AutoDiscoveryEnabled = true;
                        }
                    } else {
                        vc.addElement(line);
                    }
                }
                if (vc.size() > 0) {
                    String[] lines = new String[vc.size()];
                    vc.copyInto(lines);
                    // Lines that fail to parse are dropped, so a file whose entries all fail
                    // yields an empty array, which getDestinationList returns as is because it is
                    // not null.
                    m_Destinations = createDestinationList(lines);
                } else {
                    // no destinations in the .ini file, use default setting to compose a destination
                    m_Destinations = new BroadcastDestination[1];
                    m_Destinations[0] = createDefaultBroadcastDestination();
                }
            } catch (FileNotFoundException fnfe) {
                // On either exception m_Destinations stays null, so getDestinationList later
                // builds the default destination instead.
                Log.write("File '" + iniFile + "' is not found:", fnfe);
            } catch (IOException ioe) {
                Log.write("Exception:", ioe);

            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private File getDestinationFile() {
        File destinationFile = new File(FileUtil.getWorkingDir(), DESTINATION_INI_FILENAME);
        // A null here makes the constructor skip reading and leaves m_Destinations null.
        return destinationFile.exists() ? destinationFile : null;
    }

    public boolean isAutoDiscoveryEnabled() {
        return m_AutoDiscoveryEnabled;
    }

    /**
     * @return         BroadcastDestination     the broadcast destination.
     */
    public BroadcastDestination[] getDestinationList() {
        // Lazily builds and keeps the default destination, which covers a missing or unreadable
        // file.
        if (m_Destinations == null) {
            m_Destinations = new BroadcastDestination[1];
            m_Destinations[0] = createDefaultBroadcastDestination();
        }
        return m_Destinations;
    }

    private BroadcastDestination createDefaultBroadcastDestination() {
        int[] addr = new int[4];
        parseNetAddress(getDefaultNetAddress(), addr);
        m_Mask = getDefaultMask(addr);
        String destAddr = maskNetAddress(getDefaultNetAddress(), m_Mask);
        return new BroadcastDestination(destAddr, m_Mask, m_Port);
    }

    private BroadcastDestination[] createDestinationList(String[] lines) {
        Vector destinationList = new Vector();
        BroadcastDestination destination = null;
        for (int i = 0; i < lines.length; i++) {
            destination = parseLine(lines[i]);
            if (destination != null) {
                destinationList.addElement(destination);
            }
        }
        BroadcastDestination[] tmpDest = new BroadcastDestination[destinationList.size()];
        destinationList.copyInto(tmpDest);
        return tmpDest;
    }

    private BroadcastDestination parseLine(String line) {
        // Delimiters are returned as tokens, so "=" arrives as its own token and "port=3000"
        // splits into port, =, 3000; space and tab tokens are dropped in parseToken.
        StringTokenizer st = new StringTokenizer(line, " \t=", true);

        if (st == null) {
            m_State = IS_START;
            return null;
        }
        // On error the address and port are cleared before the line is dropped, while the mask
        // keeps its last value.
        if (parseToken(st) == IS_ERROR) {
            m_Address = null;
            m_Port = -1;
            m_State = IS_ERROR;
            return null;
        }
        // m_Address is null before the first line and after a line that failed or produced no
        // destination; only then does the local host address stand in.
        if (m_Address == null) {
            m_Address = getDefaultNetAddress();
        }
        // If no mask was given, take the default mask of the local address.
        if (m_Mask == null) {
            int[] addr = new int[4];
            // If the local address cannot be parsed, m_Mask stays null and maskNetAddress derives
            // a class-based mask from the line's own address instead.
            if (parseNetAddress(getDefaultNetAddress(), addr) != IS_ERROR) {
                m_Mask = getDefaultMask(addr);
            }
        }
        // maskNetAddress returns null for an invalid address or mask, and the line then yields no
        // destination.
        m_Address = maskNetAddress(m_Address, m_Mask);
        return (m_Address != null) ? new BroadcastDestination(m_Address, m_Mask, m_Port) : null;
    }

    /**
     * Class-based default from the first octet: 10 gives ff000000, 172 gives ffff0000, 192 or
     * above gives ffffff00, and 127 falls in the middle band.
     */
    private static String getDefaultMask(int[] addrByte) {
        String netMask = null;
        // get default mask according to the first byte of network address
        if (addrByte[0] <= 126) {
            netMask = "ff000000";
        } else if (addrByte[0] < 192) {
            netMask = "ffff0000";
        } else {
            netMask = "ffffff00";
        }
        return netMask;
    }

    private String getDefaultNetAddress() {
        InetAddress ia = null;
        try {
            ia = InetAddress.getLocalHost();
        } catch (Exception e) {
            Log.write("getDefaultNetAddress Exception: ", e);
        }
        // Falls back to the loopback address string when getLocalHost throws.
        return (ia != null) ? ia.getHostAddress() : InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * Always restarts from IS_START, so a half-finished line such as "network =" still returns
     * IS_END, leaving m_Address unchanged for that line.
     */
    private int parseToken(StringTokenizer st) {
        String crtToken = null;

        m_State = IS_START;
        while (st.hasMoreTokens()) {
            crtToken = st.nextToken();
            // Whitespace delimiter tokens are skipped, so only "=" and words drive the state.
            if ((crtToken.charAt(0) != ' ') && (crtToken.charAt(0) != '\t')) {
                m_State = switchState(m_State, crtToken);
                if (m_State == IS_ERROR)
                    return IS_ERROR;
            }
        }
        return IS_END;
    }

    /**
     * Each key must be followed by "=" and then a value, after which the machine returns to
     * IS_START for the next key; keys are case-sensitive and anything else is an error.
     */
    private int switchState(int state, String token) {
        switch (state) {
            case 0:
                if (token.equals("network")) {
                    return IS_NETWORK;
                } else if (token.equals("netmask")) {
                    return IS_NETMASK;
                } else if (token.equals("port")) {
                    return IS_PORT;
                }
                if (Log.isLoggingEnabled()) {
                    Log.write("Unrecognized item '" + token + "'");
                }
                return IS_ERROR;
            case 1: // IS_NETWORK:
            case 2: // IS_NETMASK:
            case 4: // IS_PORT:
                return isEqualSign(token, state);
            case 16: // LOOK4ADDR:
                // Stored as written; it is validated later in maskNetAddress.
                m_Address = token;
                return IS_START;
            case 32: // LOOK4MASK:
                m_Mask = token;
                return IS_START;
            case 64: // LOOK4PORT:
                return parsePort(token);
            default:
                if (Log.isLoggingEnabled()) {
                    Log.write("Internal error - invalid state " + state);
                }
                return IS_ERROR;
        }
    }

    private int isEqualSign(String token, int state) {
        if (!token.equals("=")) {
            if (Log.isLoggingEnabled()) {
                Log.write("expecting '=' at '" + token + "'");
            }
            return IS_ERROR;
        }
        if (state == IS_NETWORK) {
            return LOOK4ADDR;
        } else if (state == IS_NETMASK) {
            return LOOK4MASK;
        } else if (state == IS_PORT) {
            return LOOK4PORT;
        }
        if (Log.isLoggingEnabled()) {
            Log.write("Internal error - invalid state " + state);
        }
        return IS_ERROR;
    }

    public static String maskNetAddress(String addr, String mask) {
        int[] maskByte = new int[4];
        int[] addrByte = new int[4];
        int i;

        if (parseNetAddress(addr, addrByte) == IS_ERROR) {
            return null;
        }
        // If the mask is empty, then set to default mask
        // according to the first byte of network address.
        if (mask == null) {
            mask = getDefaultMask(addrByte);
        }
        if (parseNetMask(mask, maskByte) == IS_ERROR) {
            return null;
        }

        // addrByte is a fresh zero array, so a three-part address like 10.1.2 takes 0 as its
        // fourth byte before masking.
        for (i = 0, addr = ""; i < addrByte.length; i++) {
            addrByte[i] = (addrByte[i] & maskByte[i]) | (~maskByte[i] & 255);
            addr += (Integer.toString(addrByte[i]));
            if (i != 3)
                addr += ".";
        }
        return addr;
    }

    /**
     * Needs three or four dotted parts, each 0 to 254, with a first octet other than 0;
     * with three parts, addr[3] keeps its earlier content.
     */
    private static int parseNetAddress(String token, int[] addr) {
        StringTokenizer st = new StringTokenizer(token, ".");
        String crtToken = null;
        int i = 0;

        while (st.hasMoreTokens()) {
            crtToken = st.nextToken();
            // A fifth dotted part is an error.
            if (i >= addr.length) {
                if (Log.isLoggingEnabled()) {
                    Log.write("Invalid network address: " + token);
                }
                return IS_ERROR;
            }
            try {
                addr[i] = Integer.parseInt(crtToken);

            } catch (Exception e) {
                Log.write("parseNetAddress Exception:", e);
                if (Log.isLoggingEnabled()) {
                    Log.write("Invalid network address: " + token);
                }
                return IS_ERROR;
            }
            if ((addr[i] < 0) || (addr[i] >= 255)) {
                if (Log.isLoggingEnabled()) {
                    Log.write("Invalid network address: " + token);
                }
                return IS_ERROR;
            }
            if ((i == 0) && (addr[i] == 0)) {
                if (Log.isLoggingEnabled()) {
                    Log.write("Invalid network address: " + token);
                }
                return IS_ERROR;
            }
            i += 1;
        }
        if (i < (addr.length - 1)) {
            if (Log.isLoggingEnabled()) {
                Log.write("Invalid network address: " + token);
            }
            return IS_ERROR;
        }
        if ((addr[0] < 1) || (addr[0] >= 255)) {
            if (Log.isLoggingEnabled()) {
                Log.write("Invalid network address: " + addr);
            }
            return IS_ERROR;
        }
        return IS_START;
    }

    public static int parseNetMask(String token, int[] mask) {
        try {
            String firstByte = token.substring(0, 2);
            String secondByte = token.substring(2, 4);
            String thirdByte = token.substring(4, 6);
            String forthByte = token.substring(6, 8);
            mask[0] = Integer.parseInt(firstByte, 16);
            mask[1] = Integer.parseInt(secondByte, 16);
            mask[2] = Integer.parseInt(thirdByte, 16);
            mask[3] = Integer.parseInt(forthByte, 16);
        } catch (Exception e) {
            Log.write("parseNetMask Exception:", e);
            if (Log.isLoggingEnabled()) {
                Log.write("Invalid netmask : " + token);
            }
            return IS_ERROR;
        }
        return IS_START;
    }

    /**
     * Any integer is accepted with no range check; a non-number ends the line with IS_ERROR and
     * the line is dropped.
     */
    private int parsePort(String token) {
        try {
            m_Port = Integer.parseInt(token);
        } catch (Exception e) {
            Log.write("parsePort Exception:", e);
            if (Log.isLoggingEnabled()) {
                Log.write("Invalid port number: " + token);
            }
            return IS_ERROR;
        }
        return IS_START;
    }
}
