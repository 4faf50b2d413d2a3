// Stand-in for com.google.android.gms.plus.Plus (play-services-plus is not served). Only the scope
// constant LoginDialogNew hands to the Google sign-in button.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Scope;

public final class Plus {

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    private Plus() {
    }
}
