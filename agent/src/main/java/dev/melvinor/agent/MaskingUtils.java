package dev.melvinor.agent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MaskingUtils {

    private static final String MASK = "****";

    private MaskingUtils() {}

    /**
     * Returns a copy of the headers in which the value of every header named in maskHeaders, in
     * any case, is replaced by a mask. The given map is left as it is.
     */
    public static Map<String, String> getReplacedHeaders(Map<String, String> headers, List<String> maskHeaders) {
        // Copying first means a null maskHeaders still returns a copy. A null headers map throws
        // here.
        Map<String, String> replacedHeaders = new HashMap<>(headers);
        if (null == maskHeaders) {
            return replacedHeaders;
        }
        // Reads the original while writing the copy. Matched keys keep their own spelling, so mask
        // entry cookie turns Cookie=a into Cookie=****.
        for (String headerName : headers.keySet()) {
            for (String maskHeader : maskHeaders) {
                if (headerName.equalsIgnoreCase(maskHeader)) {
                    replacedHeaders.put(headerName, MASK);
                }
            }
        }
        return replacedHeaders;
    }
}
