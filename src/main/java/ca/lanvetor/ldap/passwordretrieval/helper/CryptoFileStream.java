package ca.lanvetor.ldap.passwordretrieval.helper;

import ca.lanvetor.ldap.passwordretrieval.exception.ConfigException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Each instance reads its file once: readFile closes the stream, so a second read on the same
 * instance fails.
 */
public final class CryptoFileStream {

	private FileInputStream _fstream = null;
	
	/**
	 * Opens the given file for reading.
	 * @throws ConfigException 
	 */
	public CryptoFileStream(String filePath) throws ConfigException {
		try {
			_fstream = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			throw new ConfigException(e);
		}
	}
	
	/**
	 * Returns the given (1-based) line of the file and closes the stream.
	 * @throws ConfigException 
	 */
	public String readFile(int lineNr) throws ConfigException {
		String strLine=null;
		DataInputStream in=null;
		
		try {

			in = new DataInputStream(_fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			int index = 1;

			// If lineNr is below 1 or past the last line, the loop runs to end of file and null is
			// returned.
			while ((strLine = br.readLine()) != null) {
				if (index++ == lineNr)
					break;
			}
		} catch (IOException e) {
			throw new ConfigException(e);
		} finally {
			try {
				// If a read error occurs, a close error thrown here replaces the original
				// exception.
				in.close();
			} catch (IOException e) {
				throw new ConfigException(e);
			}
		}

		return strLine;
	}
	
	/**
	 * Returns the given line of the file decoded from hex to bytes.
	 * @throws ConfigException 
	 */
	public byte[] readFileBytes(int lineNr) throws ConfigException {
		
		// Decodes the selected line as hex, so each pair of characters gives one byte.
		return StringHelper.hexStringtoByte(readFile(lineNr));
	}
}
