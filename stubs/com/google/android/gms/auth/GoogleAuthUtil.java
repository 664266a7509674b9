// Stand-in for the Google auth library of Play services (a sign-in service): hands out a token for the account, with no server behind it.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** The token names the account, so a server can tell whose request it is. */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        return "token-" + accountName;
    }

    /** Tokens are not cached here, so there is nothing to clear. */
    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
