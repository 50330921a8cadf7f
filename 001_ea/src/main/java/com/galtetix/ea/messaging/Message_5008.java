/*
 * Builds a reply that carries a status, a list of status strings and, on success, an agent host
 * and port, a correlator, a message id and a raw body. One setter parses the status section from
 * the front of a byte array, using the shared cursor `offset`, and keeps the rest as the body. The
 * other setter takes every value directly. Both setters end by calling setSize. sendMsg writes the
 * status, the count and the strings, then writes the agent fields and the body only when status is
 * 0.
 */
package com.galtetix.ea.messaging;

import com.galtetix.ea.accessserver.common.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Message_5008 extends Message {
  /**
   * Read cursor into the array passed to setReturnMessageAndSetStatus; readInt, readChar and
   * readZeroTerminatedString each advance it.
   */
  private int offset = 0;
  private int status;
  private int numInfo;
  private String statusInfo[];
  private String agentHostName;
  private int agentPort;
  private int messageCorrelator;
  private int msgId;
  private int msgLength;
  private byte msgBody[];

@Override
public void recMsg(DataInputStream in) throws Exception {

  }

  public void setReturnMessageAndSetStatus(String agentHostName, int agentPort,
                                           int messageCorrelator, int msgId,
                                           int msgLength, byte[] msgBody)
      throws Exception {
    // Restart at the front so that a second call parses the new array from byte 0 rather than from
    // where the previous parse stopped.
    offset = 0;
    int statusCode = readInt(msgBody);
    // Code 0: a four-byte count follows, then that many zero-terminated two-byte-char strings;
    // e.g. 00 00 00 00 | 00 00 00 01 | 00 41 00 00 yields status 0, one string "A", offset 12.
    if (statusCode == 0) {
      this.status = 0;
      this.numInfo = readInt(msgBody);
      this.statusInfo = new String[numInfo];
      for (int r = 0; r < numInfo; r++) {
        this.statusInfo[r] = readZeroTerminatedString(msgBody);
      }
    } else {
      // Any non-zero code becomes status 1, and here the count is itself a zero-terminated string
      // given to Integer.valueOf, which throws NumberFormatException on non-digits; an empty
      // string leaves numInfo and statusInfo unchanged.
      this.status = 1;
      String numInfoStr = readZeroTerminatedString(msgBody);
      if (!numInfoStr.equals("")) {
        this.numInfo = Integer.valueOf(numInfoStr);
        this.statusInfo = new String[numInfo];
        for (int r = 0; r < numInfo; r++) {
          String attribute = readZeroTerminatedString(msgBody);
          this.statusInfo[r] = attribute;
        }
      }
    }
    this.agentHostName = agentHostName;
    this.agentPort = agentPort;
    this.messageCorrelator = messageCorrelator;
    this.msgId = msgId;
    // the remaining bytes after the status section form the message body
    this.msgLength = msgBody.length - offset;
    this.msgBody = new byte[msgBody.length - offset];
    System.arraycopy(msgBody, offset, this.msgBody, 0, this.msgBody.length);
    try {
      setSize();
    } catch (Exception e) {
      Log.write("Message_5008:",e);
      throw e;
    }
  }

  public void setReturnMessage(int status, String[] statusInfo,
                               String agentHostName, int agentPort,
                               int messageCorrelator, int msgId, int msgLength,
                               byte[] msgBody) throws Exception {
    this.status = status;
    this.numInfo = statusInfo.length;
    this.statusInfo = statusInfo;
    this.agentHostName = agentHostName;
    this.agentPort = agentPort;
    this.messageCorrelator = messageCorrelator;
    this.msgId = msgId;
    this.msgLength = msgLength;
    this.msgBody = msgBody;
    try {
      setSize();
    } catch (Exception e) {
      Log.write("Message_5008:",e);
      throw e;
    }
  }

  @Override
  public void sendMsg(DataOutputStream out) throws Exception {
    // sending Message for new return
    try {
      out.writeInt(status);
      out.writeInt(numInfo);
      for (int r = 0; r < numInfo; r++)
        out.writeUTF(statusInfo[r]);
      // Agent fields and body are written only on success, so a failure reply ends after the
      // status strings.
      if (status == 0) {
        out.writeUTF(agentHostName);
        out.writeInt(agentPort);
        out.writeInt(messageCorrelator);
        out.writeInt(msgId);
        out.writeInt(msgLength);
        // Writes exactly msgLength bytes, so msgBody must hold at least that many or write throws
        // IndexOutOfBoundsException.
        out.write(msgBody,0,msgLength);
      }
    } catch (Exception e) {
      Log.write("Message_5008:",e);
      throw e;
    }
  }

 // Reads two-byte chars from offset until a zero char is found.
 private final String readZeroTerminatedString(byte[] msgBody) throws IOException {
    char c;
    StringBuilder sb = new StringBuilder();
    // The zero char is consumed, leaving offset just past the terminator; an array without one
    // runs off the end and throws ArrayIndexOutOfBoundsException.
    while ((c = readChar(msgBody)) != 0) {
      sb.append(c);
    }
    return sb.toString();
  }

  // Reads a big-endian two-byte char at offset and advances offset.
  private final char readChar(byte[] msgBody) throws IOException {

    // Masking with 0xFF drops the sign extension of negative bytes, so 0x00 0xE9 gives char
    // 0x00E9.
    int ch1 = msgBody[offset] & 0xFF;
    offset++;
    int ch2 = msgBody[offset] & 0xFF;
    offset++;
    return (char) ((ch1 << 8) | (ch2 << 0));
  }

  // Reads a big-endian four-byte int at offset and advances offset.
  private final int readInt(byte[] msgBody) throws IOException {
    // Bytes are combined high to low, e.g. 00 00 01 02 gives 258.
    int ch1 = msgBody[offset] & 0xFF;
    ch1 <<= 8;
    offset++;
    ch1 += msgBody[offset] & 0xFF;
    ch1 <<= 8;
    offset++;
    ch1 += msgBody[offset] & 0xFF;
    ch1 <<= 8;
    offset++;
    ch1 += msgBody[offset] & 0xFF;
    offset++;
    return ch1;
  }

}
