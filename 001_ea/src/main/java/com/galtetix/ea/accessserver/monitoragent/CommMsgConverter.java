package com.galtetix.ea.accessserver.monitoragent;

public class CommMsgConverter {
	
	/**
	 * The header is 12 bytes made up of big-endian 2-byte fields. Proxy id uses only bytes 4 and
	 * 5, and bytes 6 and 7 are not set here.
	 */
	private static final int MSG_ID_OFFSET = 0;
	private static final int CORRELATOR_OFFSET = 2;
	private static final int PROXY_ID_OFFSET = 4;
	private static final int DEST_ID_OFFSET = 8;
	private static final int VERSION_OFFSET = 10;
	private static final int PAYLOAD_OFFSET = 12;
	
	private static final int MSG_BUFFER_CHUNK = 100;
	
	private int[][] fieldLists = null;
	private int fieldListsLength = 0;
	
	// Maintain a buffer to set up outgoing messages and receive incoming messages
	private byte[] msgBuffer = null;
	
	// Message definition class for lookup of message field lists
	private CommMsgDefinition msgDefinition = null;
	
	// Length of the message in byte buffer if different from buffer size
	private int msgLength = -1;
	// Running index of repeated messages when parsing grouped responses
	private int repeatMessageIndex = 0;
	private int requestMsgId = -1;
	
	// Preallocate a work StringBuffer for character conversion while message parsing
	private StringBuffer workSB = null;
	
	public CommMsgConverter(CommMsgDefinition msgDefinition) {
		this.msgDefinition = msgDefinition;
		
		// With a null definition, the field lists and buffer stay null, and the conversion methods
		// cannot run.
		if (this.msgDefinition != null) {
			this.fieldLists = this.msgDefinition.getFieldLists();
			
			assert (this.fieldLists != null):"Missing field lists";
			
			this.fieldListsLength = this.fieldLists.length;
			this.msgBuffer = new byte[MSG_BUFFER_CHUNK];
		}
		
		return;
	}
	
	// Convert CommDetail structure into a message ready to be dispatched to socket via framework
	public boolean detailToMsg(CommMsgRequest msgRequest, CommDetail detail) {
		boolean result = false;
		
		result = this.detailToMsg(msgRequest.correlator, msgRequest.id, detail);
		
		// The request gets this converter's own buffer, not a copy. When the id is unknown, result
		// is false and the request gets the previous buffer and length.
		msgRequest.msgBuffer = this.msgBuffer;
		msgRequest.msgSize = this.msgLength;

		return result;
	}
	
	public boolean detailToMsg(int correlator, 
			                              int destinationId, 
			                              CommDetail detail) {
		boolean result = false;
		
		String value = null;
		int msgId = 0;
		int msgVersion = 0;
		int msgLen = 0;
		String intString = null;
		
		assert (detail != null):"Missing detail object";
		assert (this.msgBuffer != null):"Missing message buffer";
		assert (this.msgDefinition != null):"Missing message definition";
		
		// Get message header fields from CommDetail
		intString = detail.getAttribute(CommMsgDefinition.MESSAGE_ID_KEY);
		msgId = this.stringToInt(intString);

		intString = detail.getAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY);
		msgVersion = this.stringToInt(intString);
		
		int proxyId = 0;
		boolean haveProxyId = detail.isAttribute(CommMsgDefinition.PROXY_ID_KEY);
		
		if (haveProxyId) {
			intString = detail.getAttribute(CommMsgDefinition.PROXY_ID_KEY);
			proxyId = this.stringToInt(intString);
		}
		
		int[] msgFields = null;
		int msgIndex = -1;
		
		// Look up message format in table
		assert (fieldListsLength == fieldLists.length) : "Inconsistent field lists length";
		for (int m = 0; m < fieldListsLength; m++) {
			msgFields = fieldLists[m];
			
			assert(msgFields != null) :"Missing field list for index " 
				                       + m 
				                       + " while processing msgId " 
				                       + msgId;
		
			// Element 0 of each field list is the message id. The first list that matches is used.
			if (msgFields[0] == msgId) {
				msgIndex = m;
				break;
			}
		}
		
		if (msgIndex != -1) {
			this.setHeaderField(MSG_ID_OFFSET, msgId, this.msgBuffer);
			this.setHeaderField(PROXY_ID_OFFSET, proxyId, this.msgBuffer);
			this.setHeaderField(VERSION_OFFSET, msgVersion, this.msgBuffer);
			this.setHeaderField(CORRELATOR_OFFSET, correlator, this.msgBuffer);
			this.setHeaderField(DEST_ID_OFFSET, destinationId, this.msgBuffer);
			
			// Parse message according to definition
			int bufLen = this.msgBuffer.length;
			int fId = 0;
			int repeatCount = 0;
			int index = 0;
			int firstRepeatField = 0;
			boolean inRepeat = false;
			
			msgLen = PAYLOAD_OFFSET;
			
			boolean moreFields;
			// Fields start at element 2, after the id and the single or group flag.
			int f = 2;
			int numFields = msgFields.length;
			
			// Allow for message with just an ID and no fields !
			assert (numFields >= 2) : "Not enough fields " 
				                       + numFields 
				                       + " msgId: " 
				                       + msgId;
			if (numFields > 2) {
				moreFields = true;
			} else {
				moreFields = false;
			}
			
			while(moreFields) {	
				assert (f < numFields) : "Field # " + f 
					                      + " bigger than field list length " 
					                      + numFields 
					                      + " msgId: " 
					                      + msgId;
				
				fId = msgFields[f];
				// Message type markers
				if (fId == CommMsgDefinition.MSG_REPEAT_START_KEY) {
					f++;
					continue;
				} else if (fId == CommMsgDefinition.MSG_REPEAT_END_KEY) {
					f++;
					if (f >= numFields) {
						moreFields = false;
						continue;
					}
				}
				
				if ( fId == CommMsgDefinition.FIELD_REPEAT_START_KEY ) {
					// Repeat count: taken from the previous field value
					assert (!inRepeat) : "Got nested repeat count @ field " + f
									+ " msgId: " + msgId;
					
					assert (f > 1): "Got repeat count with no previous value @ field "
						+ f
						+ " msgId: "
						+ msgId;
					
					// value still holds the previous field's string, and that string is used as
					// the repeat count.
					intString = value.toString();
					
					repeatCount = this.stringToInt(intString);
					
					assert (repeatCount >= 0):"Got negative repeat count "
						                       + repeatCount 
						                       + " msgId: " 
						                       + msgId;
					
					inRepeat = true;
					
					index = 0;
					f++;
					firstRepeatField = f;
					continue;
				} else if ( fId == CommMsgDefinition.FIELD_REPEAT_END_KEY ) {
					// End of repeat
					assert(inRepeat):"Got lonely end of repeat @ field " + f
						              + " msgId: " + msgId;
					
					repeatCount--;
					
					if (repeatCount > 0) {
						// Repeat: go back to the first repeated field
						f = firstRepeatField;
						index++;
						continue;
					} else {
						// End of repeat
						inRepeat = false;
						index = 0;
						f++;

						if (f >= numFields) {
							moreFields = false;
						}

						continue;
					}	
				} else if (!inRepeat || (repeatCount != 0)) {
					value = detail.getAttribute(fId, index);
				
					// Check buffer size
					while (msgLen + value.length() * 2 + 2 > bufLen) {
						byte[] newMsgBuf = new byte[bufLen + MSG_BUFFER_CHUNK];
						bufLen += MSG_BUFFER_CHUNK;
						System.arraycopy(this.msgBuffer, 0, newMsgBuf, 0, msgLen);
						this.msgBuffer = null;
						this.msgBuffer = newMsgBuf;
					}
				
					for (int i = 0; i < value.length(); i++) {
						char ch = value.charAt(i);
						byte low = (byte)(ch & 0xff);
						byte high = (byte)((ch >> 8) & 0xff);
						// Each char is written as two bytes, high byte first, matching the
						// decoding in msgToDetail.
						this.msgBuffer[msgLen++] = high;
						this.msgBuffer[msgLen++] = low;
					}
					
					// Terminate the string with a null character
					this.msgBuffer[msgLen++] = 0;
					this.msgBuffer[msgLen++] = 0;
				}
				
				f++;
				
				// End of field list reached - done
				if (f >= numFields) {
					assert(!inRepeat):"End of field list while in repeat " + f
										+ " msgId: " + msgId;
					moreFields = false;
				}
			}
			
			result = true;

			// Adjust message length
			this.msgLength = msgLen;
			// The buffer is trimmed to the exact length so that its length equals the message
			// size. When it already fits exactly, the same array is kept and the next call writes
			// into it.
			if (this.msgBuffer.length != msgLen) {
				byte[] newMsgBuf = new byte[msgLen];
				System.arraycopy(this.msgBuffer, 0, newMsgBuf, 0, msgLen);
				this.msgBuffer = newMsgBuf;
			}
		} else {
			assert (false):"Unknown message id " + msgIndex;
		}
		
		return result;
	}
	
	// Get the correlator from a message slot
	public int getCorrelator(byte[] msgBuffer) {
		int correlator = -1;
		
		assert(msgBuffer != null):"Missing message";
		
		correlator = this.getHeaderField(CORRELATOR_OFFSET, msgBuffer);
		
		assert(correlator >= 0):"Correlator too small: " + correlator;
		assert(correlator <= 65535):"Correlator too big: " + correlator;
		
		return correlator;
	}
	
	// Get the destination from a message slot
		public int getDestination(byte[] msgBuffer) {
			int destination = -1;
			
			assert(msgBuffer != null):"Missing message";
			
			destination = this.getHeaderField(DEST_ID_OFFSET, msgBuffer);
			
			assert(destination >= 0):"Destination too small: " + destination;
			assert(destination <= 65535):"Destination too big: " + destination;
			
			return destination;
		}
		
	// Decode a value from a message header
	private int getHeaderField(int offset, byte[] msgBuffer) {
		int field = 0;
		
		assert(msgBuffer != null):"Missing message";
		assert(offset >= 0 && msgBuffer.length >= offset + 2)
		:"Message buffer size " + msgBuffer.length 
		+ " too small for offset " + offset;
		
		// When the buffer is too short and assertions are off, the result is 0. Otherwise it is
		// between 0 and 65535.
		if (offset >= 0 && msgBuffer.length >= offset + 2) {
			field = (msgBuffer[offset] & 255); 
			field <<= 8;
			field += (msgBuffer[offset + 1] & 255);
		}
		
		return field;
	}
		
	// Get the message id from a message slot
	public int getMsgId(byte[] msgBuffer) {
		int msgId = -1;
		
		assert(msgBuffer != null):"Missing message";
		
		msgId = this.getHeaderField(MSG_ID_OFFSET, msgBuffer);
		
		assert(msgId > 0):"Msg Id too small: " + msgId;
		assert(msgId <= 65535):"Msg id too big: " + msgId;
		
		return msgId;
	}
	
	// Get the message payload from a message buffer
	public byte[] getMsgPayload(byte[] msgBuffer) {
		// The payload is everything after the 12-byte header. A buffer of header size or smaller
		// gives an empty array.
		if (msgBuffer.length <= PAYLOAD_OFFSET) {
			return new byte[0];
		}
		
		byte[] msgBody = new byte[msgBuffer.length - PAYLOAD_OFFSET];
		
		System.arraycopy(msgBuffer, PAYLOAD_OFFSET, msgBody, 0, msgBody.length);
		
		return msgBody;
	}
		
	// Imports a message into a detail object
	public boolean msgToDetail(byte[] msgBuffer, CommDetail detail) {
		boolean singleMsg = false;
		
		assert(msgBuffer != null):"Missing message";
		assert(detail != null):"Missing detail"; 
		
		int msgId = this.getHeaderField(MSG_ID_OFFSET, msgBuffer);
		int msgVersion = this.getHeaderField(VERSION_OFFSET, msgBuffer);
		int msgIndex = -1;
		
		// Look up message format in table
		int[] msgFields = null;
		
		assert (fieldListsLength == fieldLists.length) : "Inconsistent field lists length";
		for (int m = 0; m < fieldListsLength; m++) {
			msgFields = fieldLists[m];
			
			assert(msgFields != null) : "Missing field list @ index " 
				                               + m 
				                               + " while processing msgId: " 
				                               + msgId;

			if (msgFields[0] == msgId) {
				msgIndex = m;
				break;
			}
		}

		if (msgIndex != -1) {
			
			// Get flag for single or group message
			if (msgFields[1] != CommMsgDefinition.MULTI_MSG_KEY) {
				singleMsg = true;
			} else {
				singleMsg = false;
			}
			
			// Id and version are set only once, so later parts of a split response don't overwrite
			// the first.
			if (!detail.isAttribute(CommMsgDefinition.MESSAGE_ID_KEY)) {
				// Set replaced "Pending-Request" response message id as message id
				int replaceId = this.msgDefinition.overwriteRspMsgId(this.requestMsgId, msgId);
				
				detail.setAttribute(CommMsgDefinition.MESSAGE_ID_KEY, Integer.toString(replaceId));
				
				detail.setAttribute(CommMsgDefinition.MESSAGE_VERSION_KEY, Integer.toString(msgVersion));
			}
		
			// Parse the message into the detail
			if (workSB == null) {
				workSB =  new StringBuffer();
			}
			
			int bufLen = msgBuffer.length;
			int msgLen = 0;
			int numFields = 0;
			int f = 0;
			int fId = 0;
			int c = 0;
			byte b = 0;
			boolean moreFields = true;
			
			int repeatCount = 0;
			int index = 0;
			int firstRepeatField = 0;
			boolean inRepeat = false;
			String intString = null;
			boolean outOfData = false;
			
			msgLen = PAYLOAD_OFFSET;
			f = 2;
			numFields = msgFields.length;
			
			while(moreFields) {	
				assert(f < numFields):"Field # " + f 
					                      + " bigger than field list length " 
					                      + numFields 
					                      + " msgId: " 
					                      + msgId;
			
				fId = msgFields[f];
				
				// Look ahead for repeat tags
				if (fId == CommMsgDefinition.MSG_REPEAT_START_KEY || fId == CommMsgDefinition.FIELD_REPEAT_START_KEY) {
					assert (!inRepeat):"Got nested repeat count @ field " + f
										+ " msgId: " + msgId;
					
					if (outOfData) {
						repeatCount = 0;
					} else {
						// The repeat count is the text of the field read just before the marker,
						// which workSB still holds.
						assert (workSB.length() != 0):"Got repeat count with no previous value msgId: "
							+ msgId;
					
						intString = workSB.toString();
						
						repeatCount = stringToInt(intString);
					}
					
					assert(repeatCount >= 0):"Got negative repeat count " + repeatCount
						+ " msgId: " + msgId;
					
					inRepeat = true;
					
					// FIELD_REPEAT_START_KEY starts a repeat with index 0. MSG_REPEAT_START_KEY
					// continues from repeatMessageIndex, so repeated entries from split group
					// messages keep numbering on from the earlier parts.
					if (fId == CommMsgDefinition.FIELD_REPEAT_START_KEY) {
						index = 0;
					} else {
						// Continue with the running index of repeated messages
						index = this.repeatMessageIndex;
					}
					
					// Consume message string
					f++;
					firstRepeatField = f;
					continue;
				} else if ( fId == CommMsgDefinition.FIELD_REPEAT_END_KEY ||
							fId == CommMsgDefinition.MSG_REPEAT_END_KEY ) {
					assert(inRepeat):"Got lonely end of repeat @ field " + f
					 	              + " msgId: " + msgId;
					
					if (fId == CommMsgDefinition.MSG_REPEAT_END_KEY) {
						// Each MSG_REPEAT_END_KEY counts one more group entry, and this index is
						// carried over to the next call.
						this.repeatMessageIndex++;
					}
					
					repeatCount--;

					if (repeatCount > 0) {
						// Repeat: go back to the first repeated field
						f = firstRepeatField;
						index++;
						continue;
					} else {
					// End of repeat
						inRepeat = false;
						index = 0;
						f++;

						if (f >= numFields) {
							moreFields = false;
						}

						continue;	
					}
				} else if (!inRepeat || (repeatCount != 0)) {
					// Consume general message string

					// Reset work StringBuffer
					workSB.setLength(0);
					c = 0;
					
					while (true) {
						assert(msgLen <= bufLen):"Message too short @ "
							+ msgLen 
							+ " bytes field " 
							+ f
							+ " msgId: "
							+ msgId;

						// A character needs two more bytes. When fewer remain, outOfData stays set
						// for the rest of this call, so any later repeat counts become 0 and later
						// fields get no value.
						if ((msgLen + 1) < bufLen) {
							b = msgBuffer[msgLen]; // high byte
							msgLen++;

							// The high byte is sign-extended to char before the shift, and the
							// cast back to char drops the extra bits. For example, 0x80 becomes
							// 0xFF80, shifts to 0xFF8000, and ends up as 0x8000.
							char aCh = (char)((char) b << 8);

							b = msgBuffer[msgLen]; // low byte
							msgLen++;

							aCh |= (b & 0xff);

							if (aCh == 0) {
								break;
							}
							
							workSB.setLength(c + 1);
							workSB.setCharAt(c, aCh);
							c++;
						} else {
							outOfData = true;
							break;
						} 
					}

					// Incoming message full: append a value to detail structure
					// Except message is split-up over CommMsgRespons objects
					if (!outOfData || workSB.length() > 0) {
						detail.setAttribute(fId, 
								workSB.toString(), index);
					}
				}
				
				f++;
				
				// End of field list reached - done
				if (f >= numFields) {
					assert(!inRepeat):"End of field list while in repeat " + f
										+ " msgId: " + msgId;
					moreFields = false;
				}
			}
		} else {
			assert(false):"Unknown inbound message id " + msgId;
		}
		
		// A single message resets the running group index to 0 for the next group response.
		if (singleMsg) {
			this.repeatMessageIndex = 0;
		}
		
		return singleMsg;
	}
	
	// Encode a value into a message header
	private boolean setHeaderField(int offset, int value, byte[] msgBuffer) {
		boolean result = false;
		byte b = 0;
		
		assert(msgBuffer != null):"Missing message";
		assert(offset >= 0):"Offset too small";
		assert(msgBuffer.length >= offset + 2)
		          :"Message buffer size " + msgBuffer.length 
		          + " too small for offset " + offset;
		
		// Only the low 16 bits are kept, high byte first. For example, 0x12345 is stored as 0x23,
		// 0x45.
		if (offset >= 0 && msgBuffer.length >= offset + 2) {
			// High byte at offset, low byte at offset + 1
			b = (byte)(value & 255); 
			msgBuffer[offset + 1] = b;
			b = (byte)((value >> 8) & 255); 
			msgBuffer[offset] = b;
			result = true;
		}
		
		return result;
	}
	
	// Utility method
	public int stringToInt(String value) {
		int intValue = 0;

		try {
			// Null or non-numeric input gives 0, so a missing repeat count or header value reads
			// as 0.
			intValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
		}

		return intValue;
	}
}
