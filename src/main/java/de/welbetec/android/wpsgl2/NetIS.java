/*
 * Reads one length-prefixed encrypted block from a stream and decrypts it into a byte buffer when
 * constructed, then hands out little-endian ints, shorts, zero-terminated UTF-8 strings and raw
 * byte runs from that buffer. All reads share one offset that starts at zero and only moves
 * forward, so callers must read fields in the order the sender wrote them. Each read checks the
 * remaining length first and throws IndexOutOfBoundsException rather than reading past the end.
 */
package de.welbetec.android.wpsgl2;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class NetIS {
	private static final boolean LOG = false;
	protected static final String TAG = "NetIS";
	private byte[] buffer = null;
	private int offset = 0;

	public NetIS(DataInputStream indata, byte[] secret_key)
			throws IOException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidKeyException {
		/* length is sent little endian */
		int n = indata.readInt();
		n = CryptConnect.swap_endian(n);
		byte[] indatac = new byte[n];
		// read() may return fewer bytes than asked for, so the loop keeps filling at position n -
		// rest until all n bytes have arrived; a negative result means the stream ended early.
		for (int rest = n, rsize; rest > 0; rest -= rsize)
			if ((rsize = indata.read(indatac, n - rest, rest)) < 0)
				throw new EOFException("NetIS_read");
		buffer = CryptConnect.decrypt(indatac, n, secret_key);
	}

	public int read_int() {
		int i;
		if (offset + 4 > buffer.length)
			throw new IndexOutOfBoundsException("NetIS_read_int");
		// Each byte is sign-extended and shifted, then masked before the OR, so bytes 0x01 0x02
		// 0x00 0x00 give 0x0201 = 513.
		i = buffer[offset + 0] & 0x000000ff | buffer[offset + 1] << 8
				& 0x0000ff00 | buffer[offset + 2] << 16 & 0x00ff0000
				| buffer[offset + 3] << 24 & 0xff000000;
		offset += 4;
		return i;
	};

	public short read_short() {
		short i;
		if (offset + 2 > buffer.length)
			throw new IndexOutOfBoundsException("NetIS_read_short");
		// Bytes 0x00 0x80 combine to 0x8000, which the cast turns into -32768.
		i = (short) (buffer[offset + 0] & 0x00ff | buffer[offset + 1] << 8
				& 0xff00);
		offset += 2;
		return i;
	};

	public String read_string() throws UnsupportedEncodingException {
		String str;
		int sz;
		if (offset + 4 > buffer.length)
			throw new IndexOutOfBoundsException("NetIS_read_string_length");
		sz = buffer[offset + 0] & 0x000000ff | buffer[offset + 1] << 8
				& 0x0000ff00 | buffer[offset + 2] << 16 & 0x00ff0000
				| buffer[offset + 3] << 24 & 0xff000000;
		offset += 4;
		if (offset + sz > buffer.length)
			throw new IndexOutOfBoundsException("NetIS_read_string");
		/* size includes the terminating zero byte */
		str = new String(buffer, offset, sz - 1, "UTF-8");
		offset += sz;
		return str;
	}

	public void read_to_file(OutputStream os, int len) throws IOException {
		if (offset + len > buffer.length)
			throw new IndexOutOfBoundsException("NetIS_read_to_file_length");
		os.write(buffer, offset, len);
		offset += len;
	}
};
