package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.Base64Codec;

import java.io.File;
import java.io.IOException;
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
			dataMap = (Map<String, ?>)Base64Codec.deserialize(getLicense());
		}

		return dataMap;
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
