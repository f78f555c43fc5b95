/*
 * Holds a license's validity window, licensee, serial, sorted attributes, certificate and
 * signature. getSignable turns every field except the signature into a fixed byte sequence, so a
 * signature can be made over it and later checked. The class is Serializable, so a whole license,
 * signature included, can be written to a file.
 */
package local.tomas.license;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class License implements Serializable {
	private static final long serialVersionUID = 1L;
	private Date validFrom;
	private Date validUntil;
	private String licensee;
	private String serial;
	/**
	 * Sorted by key, so getSignable writes attributes in the same order whatever order
	 * setAttribute was called in; a null key is rejected by TreeMap's natural ordering.
	 */
	private TreeMap<String, String> attributes = new TreeMap<String, String>();
	private X509Certificate certificate;
	private byte[] signature;

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public void setValidUntil(Date validUntil) {
		this.validUntil = validUntil;
	}

	public void setLicensee(String licensee) {
		this.licensee = licensee;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	/**
	 * An existing key has its value replaced, which changes the signable bytes of an already
	 * signed license.
	 */
	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/**
	 * Returns the bytes the signature covers: every field but the signature, in a fixed order,
	 * each marked as set or unset.
	 */
	public byte[] getSignable() throws IOException, CertificateEncodingException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Dates go in as decimal millisecond text, so a date one second after the epoch is written
		// as "1000".
		write(out, validFrom == null ? null : Long.toString(validFrom.getTime()));
		write(out, validUntil == null ? null : Long.toString(validUntil.getTime()));
		write(out, licensee);
		write(out, serial);
		// The count comes before the entries, so the end of the attribute list is fixed before the
		// certificate bytes start.
		out.writeInt(attributes.size());
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			write(out, entry.getKey());
			write(out, entry.getValue());
		}
		// The encoded certificate is appended last with no flag or length, and nothing is written
		// when it is unset.
		if (certificate != null)
			out.write(certificate.getEncoded());
		out.flush();
		return bytes.toByteArray();
	}

	private static void write(DataOutputStream out, String value) throws IOException {
		// The flag keeps an unset field apart from a set one; writeUTF adds a two-byte length and
		// fails on values over 65535 encoded bytes.
		out.writeBoolean(value != null);
		if (value != null)
			out.writeUTF(value);
	}
}
