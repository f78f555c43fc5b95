/*
 * Builds a License, signs it with a private key from a JKS keystore and serializes it to a file.
 * main parses options and asks for the keystore password if it was not given. The constructor
 * loads the key and certificate, signLicense attaches the certificate and signature, and
 * saveLicense writes the object. Signing has to come after every setter call, because the
 * signature covers getSignable as it is at that moment.
 */
package local.tomas.license;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PushbackReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

public class LicenseCreator {
	/**
	 * One day is 86,400,000 ms; because this is a long, days * DAILY_MILLIS is computed in long
	 * arithmetic.
	 */
	private static final long DAILY_MILLIS = 24*60*60*1000;
	private PrivateKey privateKey;
	private X509Certificate cert;

	/**
	 * Key and certificate come from the same alias; any failure, such as a wrong store password or
	 * a missing file, is wrapped in LicenseException, and the stream is closed either way.
	 */
	private LicenseCreator(String storeName, char[] storePass, String alias,
							char[] keyPass) throws LicenseException {
		InputStream in = null;
		try {
			in = new FileInputStream(storeName);
			KeyStore store = KeyStore.getInstance("JKS", "SUN");
			store.load(in, storePass);
			privateKey = (PrivateKey)store.getKey(alias, keyPass);
			cert = (X509Certificate)store.getCertificate(alias);
		} catch (Exception ex) {
			throw new LicenseException(ex);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ex2) {
					// ignore
				}
		}
	}

	private void signLicense(License license) throws LicenseException {
		try {
			license.setCertificate(cert);
			// The algorithm is named by the certificate's own signature algorithm, so the private
			// key must be of the type that name expects.
			Signature sign = Signature.getInstance(cert.getSigAlgName());
			sign.initSign(privateKey);
			sign.update(license.getSignable());
			license.setSignature(sign.sign());
		} catch (Exception ex) {
			throw new LicenseException(ex);
		}
	}

	private void saveLicense(License license, String fileName) throws IOException {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(fileName));
			out.writeObject(license);
		} finally {
			if (out != null)
				out.close();
		}
	}

	public static void main(String[] args) {
		try {
			String storeName = "my.store";
			char[] storePass = null;
			String alias = "myAlias";
			char[] keyPass = null;
			String fileName = "license";
			int days = 0;
			String licensee = null;
			String serial = null;

			int argi;
			// Options are read as flag/value pairs up to the first argument without a leading '-'
			// or an unknown flag; argi stays there so the remaining arguments become attributes.
			for (argi = 0; argi < args.length; argi++) {
				if (! args[argi].startsWith("-"))
					break;
				if ("-keystore".equals(args[argi])) {
					storeName = args[argi + 1];
					argi++;
				} else
				if ("-alias".equals(args[argi])) {
					alias = args[argi + 1];
					argi++;
				} else
				if ("-storepass".equals(args[argi])) {
					storePass = args[argi + 1].toCharArray();
					argi++;
				} else
				if ("-keypass".equals(args[argi])) {
					keyPass = args[argi + 1].toCharArray();
					argi++;
				} else
				if ("-file".equals(args[argi])) {
					fileName = args[argi + 1];
					argi++;
				} else
				if ("-days".equals(args[argi])) {
					days = Integer.parseInt(args[argi + 1]);
					argi++;
				} else
				if ("-licensee".equals(args[argi])) {
					licensee = args[argi + 1];
					argi++;
				} else
				if ("-serial".equals(args[argi])) {
					serial = args[argi + 1];
					argi++;
				} else {
					break;
				}
			}
			// usage exits the JVM, so execution only continues when -licensee was given.
			if (licensee == null)
				usage();
			PushbackReader console = new PushbackReader(new InputStreamReader(System.in));
			if (storePass == null)
				storePass = readPassword(console, "Keystore password");
			// Without -keypass, the key password defaults to the keystore password.
			if (keyPass == null)
				keyPass = storePass;

			LicenseCreator creator = new LicenseCreator(storeName, storePass, alias, keyPass);
			License license = new License();
			license.setValidFrom(new Date());
			// A days value of 0 leaves validUntil unset; for example, -days 30 adds 2,592,000,000
			// ms to validFrom.
			if (days != 0)
				license.setValidUntil(new Date(license.getValidFrom().getTime() + days * DAILY_MILLIS));
			license.setLicensee(licensee);
			license.setSerial(serial);
			while (argi < args.length) {
				// The split happens at the first '=' only, so a=b=c sets a to "b=c"; an argument
				// with no '=' makes arg[1] throw, and the catch below prints it.
				String[] arg = args[argi].split("=", 2);
				license.setAttribute(arg[0], arg[1]);
				argi++;
			}
			creator.signLicense(license);
			creator.saveLicense(license, fileName);
			System.out.println("License created on " + fileName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void usage() {
		System.err.println("Usage: LicenseCreator [-keystore keystore] [-alias alias] [-storepass pass] \\");
		System.err.println("                      [-keypass pass] [-file outfile] [-days validDays] \\");
		System.err.println("                      -licensee licensee -serial serial [key=value ...]");
		System.exit(1);
	}

	/**
	 * Reads a single line of at most 100 characters, stopping at CR, LF or end of input, then
	 * copies it to an exact-length array and blanks the buffer.
	 */
	private static char[] readPassword(PushbackReader in, String prompt) throws IOException {
		System.out.print(prompt + ": ");
		System.out.flush();
		final int MAX_PASSWORD_LENGTH = 100;
		int length = 0;
		char[] buffer = new char[MAX_PASSWORD_LENGTH];
		int ch;
		while ((ch = in.read()) != '\r' && ch != '\n' && ch != -1 && length != MAX_PASSWORD_LENGTH) {
			buffer[length] = (char)ch;
			length++;
		}
		// swallow the '\n' of a "\r\n" line ending
		if (ch == '\r') {
			ch = in.read();
			// A character other than LF after a CR is pushed back so the next read still sees it.
			if (ch != '\n' && ch != -1)
				in.unread(ch);
		}
		char[] password = new char[length];
		System.arraycopy(buffer, 0, password, 0, length);
		Arrays.fill(buffer, ' ');
		return password;
	}
}
