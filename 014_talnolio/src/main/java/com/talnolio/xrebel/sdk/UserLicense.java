package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.CodecUtils;
import com.talnolio.xrebel.LicenseObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.io.Serializable;
import java.util.Map;

/**
 * Wrapper class for license data and signature.
 */
public class UserLicense implements Serializable {

	/**
	 * loadedFromFile is transient and is lost on serialization; the cached data map, if already
	 * loaded, is written along with the raw bytes.
	 */
	static final long serialVersionUID = 1L;

	// serialized license data (usually Map<String,Object>)
	private byte[] license;

	// signature of the serialized license data
	private byte[] signature;

	// file the license was loaded from, if any
	private transient File loadedFromFile;

	// data Map, lazy loaded
	private Map<String, ?> dataMap;

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public byte[] getLicense() {
		return license;
	}

	public void setLicense(byte[] license) {
		this.license = license;
	}

	public File getLoadedFromFile() {
		return loadedFromFile;
	}

	public void setLoadedFromFile(File loadedFromFile) {
		this.loadedFromFile = loadedFromFile;
	}

	/**
	 * Deserializes the license bytes on the first call and caches the result. Later calls return
	 * the cached map even if setLicense has since replaced the bytes.
	 */
	public Map<String, ?> getData() throws ClassNotFoundException, IOException {
		if (dataMap == null) {
			dataMap = (Map<String, ?>)CodecUtils.deserialize(getLicense());
		}

		return dataMap;
	}

	/**
	 * Reads a serialized license from the file.
	 */
	public static UserLicense loadInstance(File file) throws IOException, ClassNotFoundException {
		return loadInstance(Files.readAllBytes(file.toPath()), file);
	}

	/**
	 * Reads a serialized license from the bytes and records the file they came from.
	 */
	public static UserLicense loadInstance(byte[] data, File file) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new LicenseObjectInputStream(new ByteArrayInputStream(data));
		try {
			UserLicense license = (UserLicense) in.readObject();
			license.setLoadedFromFile(file);
			return license;
		} finally {
			in.close();
		}
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("UserLicense {");
		for (String key : dataMap.keySet()) {
			result.append(key).append(": ").append(dataMap.get(key)).append(", ");
		}
		result.append("}");
		return result.toString();
	}
}
