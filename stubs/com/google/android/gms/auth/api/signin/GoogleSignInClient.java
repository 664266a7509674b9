// Stand-in for Google Sign-In of Play services (a sign-in service): picks a platform account, no server.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    /** The platform's chooser of "com.google" accounts. */
    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {GoogleSignIn.ACCOUNT_TYPE},
                null, null, null, null);
    }
}
