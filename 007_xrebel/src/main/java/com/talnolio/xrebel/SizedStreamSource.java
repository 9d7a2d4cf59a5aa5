package com.talnolio.xrebel;

/**
 * A stream source that also reports its size.
 */
public interface SizedStreamSource extends StreamSource {

	/**
	 * @return size of the source
	 */
	long getSize();
}
