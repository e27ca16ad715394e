// Stand-in for com.perm.kate.api.Auth of the Kate Mobile VK API library, which is not available from a
// package registry. It only builds the VK OAuth URL from its arguments.
package com.perm.kate.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Auth {

    private static final String REDIRECT_URL = "http://oauth.vk.com/blank.html";

    /**
     * The VK sign-in page for the application apiId asking for the settings (comma-separated scope).
     */
    public static String getUrl(String apiId, String settings) {
        return "http://oauth.vk.com/authorize?client_id=" + encode(apiId) + "&scope=" + encode(settings)
                + "&redirect_uri=" + encode(REDIRECT_URL) + "&display=touch&response_type=token";
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
