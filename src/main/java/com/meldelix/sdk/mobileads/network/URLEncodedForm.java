package com.meldelix.sdk.mobileads.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds an application/x-www-form-urlencoded body from name/value pairs, UTF-8 encoded.
 */
public class URLEncodedForm {
    private static final String CHAR_SET = "UTF-8";

    private final StringBuilder mForm = new StringBuilder();

    /**
     * Appends one name=value pair, joined to the previous ones with '&'.
     */
    public void append(String name, String value) throws UnsupportedEncodingException {
        if (mForm.length() > 0) {
            mForm.append('&');
        }
        mForm.append(URLEncoder.encode(name, CHAR_SET)).append('=').append(URLEncoder.encode(value, CHAR_SET));
    }

    public byte[] getBytes() throws UnsupportedEncodingException {
        return mForm.toString().getBytes(CHAR_SET);
    }
}
