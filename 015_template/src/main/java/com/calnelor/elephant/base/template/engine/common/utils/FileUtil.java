package com.calnelor.elephant.base.template.engine.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers for storing file content as compressed bytes and writing it back to disk.
 */
public class FileUtil {

	/**
	 * Used to define and check for illegal filename characters
	 */
	public static final String[] ILLEGAL_STRINGS_FOR_FILENAME = {
			// visible file separators
			"\\", "/",
			// other characters that are illegal in filenames
			":", "*", "?", "<", ">", "|",
			// an especially bad one to have in a filename
			" " };

	/**
	 * Given the raw content of the file, compress and return the resulting bytes
	 * @param fis the input stream of file to be compressed
	 * @return the compressed bytes
	 * @throws IOException
	 */
	public static byte[] toCompressedBytes(InputStream fis) throws IOException {
		// The whole stream is read into memory before compressing, so very large inputs cost their
		// full size in heap.
		return CompressionUtil.compress(IOUtils.toByteArray(fis), CompressionUtil.Level.BEST_COMPRESSION);		
	}

	/**
	 * @param bytes contains compressed bytes for a file
	 * @param pathToFile full path of file to write the decompressed content to
	 * @throws IOException error working with streams
	 * @throws DataFormatException if the bytes cannot be decompressed
	 */
	public static void pullFileFromBlob(byte[] bytes, String pathToFile) throws IOException, DataFormatException {
		FileOutputStream out = null;
		try {
			// Decompression runs before the output file is opened, so bytes that fail to
			// decompress never create or truncate the target file.
			byte[] decompressBytes = CompressionUtil.decompress(bytes);

			out = new FileOutputStream(new File(pathToFile));
			IOUtils.write(decompressBytes, out);
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on success and failure; out stays null when decompression throws, and the quiet
			// close tolerates that.
			IOUtils.closeQuietly(out);
		}
	}

}
