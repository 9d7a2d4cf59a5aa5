/*
 * Collects header values under case-insensitive names, keeping every value for a name in arrival
 * order and answering lookups with the first value stored.
 */
package com.talnolio.xrebel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Map of headers, keeps all values of each header and returns the first one.
 */
public class HeaderMap implements NameMapper, Serializable {

    private static final long serialVersionUID = -4455695752627032559L;

    private final Map<String, List<String>> headerNameToValueListMap = new LinkedHashMap<String, List<String>>();

    @Override
    public String transform(String headerName) {
        // Lowercasing with the English locale matches the key form addHeader stores, so lookups
        // ignore case whatever the default locale is.
        headerName = headerName.toLowerCase(Locale.ENGLISH);
        List<String> list = headerNameToValueListMap.get(headerName);
        // Unknown names give null; a stored list is never empty, because addHeader creates each
        // list together with its first value.
        if (null == list) {
            return null;
        }
        return list.get(0);
    }

    public synchronized void addHeader(String headerName, String value) {
        headerName = headerName.toLowerCase(Locale.ENGLISH);
        List<String> list = headerNameToValueListMap.get(headerName);
        if (null == list) {
            list = new ArrayList<String>();
            headerNameToValueListMap.put(headerName, list);
        }
        list.add(value);
    }
}
