package com.baidu.cloud.network.util;

import com.baidu.cloud.rtm.BRtmCloud;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class BRtmUtils {

    /**
     * Encodes like JavaScript's encodeURIComponent: letters, digits and - _ . ! ~ * ' ( ) stay,
     * everything else becomes %XX of its UTF-8 bytes. A null value gives "".
     */
    public static String encodeURIComponent(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8")
                    .replace("+", "%20")
                    .replace("%21", "!")
                    .replace("%27", "'")
                    .replace("%28", "(")
                    .replace("%29", ")")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A fresh transaction id for each request: 12 hex digits.
     */
    public static String getTransactionCode() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    public static String sdkVersion() {
        return BRtmCloud.getSdkVersion();
    }
}
