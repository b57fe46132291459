/*
 * Compresses and decompresses a whole byte array in one call with java.util.zip, drawing output
 * through a fixed 4096-byte buffer into a growing stream. Each call uses its own Deflater or
 * Inflater and ends it in a finally block, which releases the native memory the deflate engine
 * holds.
 */
package com.calnelor.elephant.base.template.engine.common.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Deflate compression of whole byte arrays, as stored in the template version table.
 */
public class CompressionUtil {

	private static final int BUFFER_SIZE = 4096;

	/**
	 * The two compression levels callers may choose, each mapped to its Deflater constant.
	 */
	public enum Level {
		BEST_SPEED(Deflater.BEST_SPEED),

		BEST_COMPRESSION(Deflater.BEST_COMPRESSION);

		private final int value;

		Level(int value) {
			this.value = value;
		}
	}

	public static byte[] compress(byte[] data, Level level) {
		Deflater deflater = new Deflater(level.value);
		try {
			deflater.setInput(data);
			deflater.finish();
			// Only the starting capacity of the output; it grows as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
			byte[] buffer = new byte[BUFFER_SIZE];
			// finish() has been called, so the loop drains output until the end of the compressed
			// stream is written.
			while (!deflater.finished()) {
				out.write(buffer, 0, deflater.deflate(buffer));
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/**
	 * @throws DataFormatException if the bytes are not deflate data
	 */
	public static byte[] decompress(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
			byte[] buffer = new byte[BUFFER_SIZE];
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				// Zero bytes while the inflater still needs input or a preset dictionary means the
				// data ends before its final block; the check stops the loop from spinning
				// forever.
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("truncated deflate data");
				}
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			inflater.end();
		}
	}
}
