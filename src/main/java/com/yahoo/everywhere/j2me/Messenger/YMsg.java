package com.yahoo.everywhere.j2me.Messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class defines message format and provide methods for read/write from/to
 * I/O streams.
 */
class YMsg {
	public final static int HEADER_LEN = 20; // header length for direct
                                                 // Input/Output from/to streams
	private final static int FIXED_HEADER_PART_LENGTH = 8;
	private final static char UTF_NUL = '\u0000';
	private final static byte[] checkMe = { (byte) 'Y', (byte) 'M',
			(byte) 'S', (byte) 'G' };
	private final static short version = 0;
	private final static short vendorId = 0;
	private short len;
	private short command;
	private int status;
	private int sessionId;
	Vector bodyFields;
	private boolean waitNotify = false;
	private int forbidNotify = 0;

	public class MsgBodyField {
		public int key;
		public String val;

		public MsgBodyField(int k, String v) {
			this.key = k;
			this.val = v;
		}
	}

	public YMsg() {
		bodyFields = new Vector();
		reset();
	}

	public void reset() {
		waitNotify = false;
		forbidNotify = 0;
		len = 0;
		command = 0;
		status = YM_CONST.YES_STATUS_UNKNOWN_USER;
		sessionId = 0;
		bodyFields.removeAllElements();
		bodyFields.trimToSize();
	}

	public void setWaitNotify(boolean val) {
		waitNotify = val;
	}

	public boolean getWaitNotify() {
		return waitNotify;
	}

	public void addForbidNotify(int key) {
		forbidNotify |= key;
	}

	public void clearForbidNotify() {
		forbidNotify = 0;
	}

	public int getForbidNotifyCode() {
		return forbidNotify;
	}

	public void setLength(short len) {
		this.len = len;
	}

	public short getLength() {
		return len;
	}

	public void setCommand(short cmd) {
		this.command = cmd;
	}

	public short getCommand() {
		return command;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public int getSessionId() {
		return sessionId;
	}

	public Enumeration getBodyFields() {
		return bodyFields.elements();
	}

	public String getBodyField(int key, boolean useFirst) {
		StringBuffer s = new StringBuffer();
		Enumeration e = bodyFields.elements();
		MsgBodyField bodyField = null;

		while (e.hasMoreElements()) {
			bodyField = (MsgBodyField) e.nextElement();
			if (bodyField.key == key) {
				s.append(bodyField.val);
				if (useFirst)
					break;
				else
					s.append("&");
			}
		}
		return s.toString();
	}

	// The body is encoded with writeUTF; its 2-byte length prefix is dropped
	// and replaced by the message header.
	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream baos = null;
		DataOutputStream dout = null;
		byte[] res;
		String bodyStr;

		try {
			bodyStr = getBodyString();
			baos = new ByteArrayOutputStream();
			dout = new DataOutputStream(baos);

			dout.writeUTF(bodyStr);
			res = baos.toByteArray();
			if (dout != null) // close the data stream
			{
				dout.close();
				dout = null;
			}
			if (baos != null) // close the bytearray stream
			{
				baos.close();
				baos = null;
			}

			// manually write the header to the front
			this.len = (short) (res.length - 2);
			baos = new ByteArrayOutputStream();
			dout = new DataOutputStream(baos);
			dout.write(YMsg.checkMe);
			dout.writeShort(YMsg.version);
			dout.writeShort(YMsg.vendorId);
			dout.writeShort(this.len);
			dout.writeShort(this.command);
			dout.writeInt(this.status);
			dout.writeInt(this.sessionId);

			dout.write(res, 2, this.len); // res[0] and res[1] is the wrapper
			// len, skipped

			return baos.toByteArray();
		} finally {
			if (dout != null) // close the data stream
			{
				dout.close();
				dout = null;
			}
			if (baos != null) // close the bytearray stream
			{
				baos.close();
				baos = null;
			}
		}
	}

	/**
	 * Converts the body fields into a string.
	 */
	private String getBodyString() {
		Enumeration e = bodyFields.elements();
		StringBuffer s = new StringBuffer();
		MsgBodyField bodyField = null;

		while (e.hasMoreElements()) {
			bodyField = (MsgBodyField) e.nextElement();
			s.append(Integer.toString(bodyField.key));
			s.append(UTF_NUL);
			s.append(bodyField.val);
			s.append(UTF_NUL);
		}
		return s.toString();
	}

	public void addIntBodyField(int key, int val) {
		bodyFields.addElement(new MsgBodyField(key, Integer.toString(val)));
	}

	public void addStrBodyField(int key, String val) {
		if (val != null)
			bodyFields.addElement(new MsgBodyField(key, val));
	}

	public int readFromByteArray(byte b[], int offset)
			throws MessengerException, IOException {
		waitNotify = false;

		int i = 0;
		if ((b.length - offset >= HEADER_LEN) && b[offset] == 'Y'
				&& b[offset + 1] == 'M' && b[offset + 2] == 'S'
				&& b[offset + 3] == 'G') {
			// decode the header here
			ByteArrayInputStream bais = null;
			DataInputStream din = null;
			try {
				bais = new ByteArrayInputStream(b, offset + FIXED_HEADER_PART_LENGTH, HEADER_LEN - FIXED_HEADER_PART_LENGTH);
				din = new DataInputStream(bais);
				len = din.readShort();
				command = din.readShort();
				status = din.readInt();
				sessionId = din.readInt();
			} finally {

				if (din != null) {
					din.close();
					din = null;
				}
				if (bais != null) {
					bais.close();
					bais = null;
				}
			}
			if (len < 0 || len > b.length - offset - HEADER_LEN) {
				MessengerUtils.printError("Invalid body length: " + len
						+ ", b.length: " + b.length + ", offset: " + offset);
				return -1;
			}
			i += HEADER_LEN;

			DataInputStream din1 = null;
			ByteArrayInputStream bais1 = null;
			ByteArrayOutputStream baos = null;
                        DataOutputStream dout1 = null;
			String contentstr = null;
			try {
				baos = new ByteArrayOutputStream();
			        baos.write(b, offset + i, len);
			        i += len;
				boolean enteredLoop = false;

				// solve possible issue of partial lists
				if (status == YM_CONST.YES_STATUS_PARTIAL_LIST) {
				        int cmd; // command
					int st;  // status
					int fakeLen; // length of the partial list frame
					int sav_i = i;

					try {
						do {
							sav_i = i;
							bais1 = new ByteArrayInputStream(b, offset + i + FIXED_HEADER_PART_LENGTH, HEADER_LEN - FIXED_HEADER_PART_LENGTH);
							din1 = new DataInputStream(bais1);
							// read in potential partial frame header
							fakeLen = din1.readShort();
							cmd = din1.readShort();
							st = din1.readInt();
							if (cmd == command) {
								if (fakeLen < 0 || fakeLen > b.length - offset - i - HEADER_LEN) {
									throw new IOException("Partial list frame length out of range");
								}
								enteredLoop = true;
								i += HEADER_LEN;
								// add a '\u001b' to the beginning of the partial list frame for later processing
								baos.write('\u001b');
								baos.write(b, offset + i, fakeLen);
								i += fakeLen;
							}
						} while (st == YM_CONST.YES_STATUS_PARTIAL_LIST && cmd == command);
						if (cmd != command || st != YM_CONST.YES_STATUS_OK) {
						    	// message not complete, log it right now.
						    	MessengerUtils.printError("Partial list frame(s) is not correctly terminated.");
						}
					}
					catch (IOException e) {
						i = sav_i;
					        MessengerUtils.printError( "Invalid partial list frame." );
					}
					finally {
						if (bais1 != null) bais1.close();
						bais1 = null;
						if (din1 != null) din1.close();
						din1 = null;
					}
				}
			        // return the byte array to a UTF String
				try {
					// readUTF takes at most 65535 bytes, so joined partial lists are read
					// in pieces, each ending before the first byte of a character
					byte[] body = baos.toByteArray();
					StringBuffer sb = new StringBuffer();
					for (int p = 0, n; p < body.length; p += n) {
						n = Math.min(body.length - p, 65535);
						while (p + n < body.length && (body[p + n] & 0xC0) == 0x80)
							n--;
						// Here it's: 2 bytes for length of String
						baos = new ByteArrayOutputStream();
						dout1 = new DataOutputStream(baos);
						dout1.writeShort(n);
						dout1.write(body, p, n);
						byte[] checkBytes = baos.toByteArray();
						bais1 = new ByteArrayInputStream(checkBytes);
						din1 = new DataInputStream(bais1);
						sb.append(din1.readUTF());
					}
					contentstr = sb.toString();
				}
				finally {
				    	if (dout1 != null) dout1.close();
				    	dout1 = null;
				    	if (din1 != null) din1.close();
				    	din1 = null;
				    	if (baos != null) baos.close();
				    	baos = null;
				    	if (bais1 != null) bais1.close();
				    	bais1 = null;
				}
			

			
			bodyFields.removeAllElements();
			int keystart = 0;
			int keyend = 0;
			int valstart = 0;
			int valend = 0;
			String strkey = null, strval = null;
			String prevkey = null;
			boolean fillIntoSameKey = false;
			while ((keyend = contentstr.indexOf(0, keystart)) != -1) {
				fillIntoSameKey = false;
				strkey = contentstr.substring(keystart, keyend);

				if (strkey == null) {
				    MessengerUtils.printError("Null key field");
				    break;
				}
				
				// add multiple-part message support
				if (enteredLoop && (strkey.charAt(0) == '\u001b')) {
				    if ((strkey = strkey.substring(1)) != null &&
					strkey.equals(prevkey)) {
					fillIntoSameKey = true;
				    }
				}

				if (strkey == null || strkey.length() <= 0) {
				    MessengerUtils.printError("Empty key field");
				    break;
				}
				prevkey = strkey;

				keyend++;

				if ((valend = contentstr.indexOf(0, valstart = keyend)) == -1) {
					// the value has no terminator: anything left is an unmatched pair
					if (valstart < contentstr.length()) {
						throw new MessengerException(
								"Unmatched body key/value pair.");
					}
					break;
				}
				strval = contentstr.substring(valstart, valend);
				valend++;// skip the null-terminator
				keystart = valend;

				if (strval == null || strval.length() <= 0) {
				    MessengerUtils.printError("Null / empty value field.");
				    continue;
				}

				if (!fillIntoSameKey) {
				    MsgBodyField tmpField = new MsgBodyField(Integer.valueOf(strkey).intValue(), strval);
				    bodyFields.addElement(tmpField);
				}
				else {
				    MsgBodyField tmpField = (MsgBodyField) bodyFields.lastElement(); 
					tmpField.val += strval;
				}
			}
			bodyFields.trimToSize();
                        }
			finally {
			    if (dout1 != null) dout1.close();
			    dout1 = null;
			    if (din1 != null) din1.close();
			    din1 = null;
			    if (baos != null) baos.close();
			    baos = null;
			    if (bais1 != null) bais1.close();
			    bais1 = null;
			}

		} else {
			// error in reading header
			MessengerUtils.printError("Error in reading header. b.length: "
					+ b.length + ", offset: " + offset);
			return -1;
		}
		return i;
	}
}
