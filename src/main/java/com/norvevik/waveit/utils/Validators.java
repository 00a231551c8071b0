/*
 * Input checks for sign-up forms: email format, password length, and matching password
 * confirmation.
 */
package com.norvevik.waveit.utils;

import android.util.Patterns;

public class Validators {

    public static boolean validEmail(String email){
        // Uses Android's built-in email pattern, and the whole string must match.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean validPassword(String password) {
        // Accepts 8 to 128 characters inclusive. A null password throws.
        return ((password.length() > 7) && (password.length() < 129));
    }

    public static boolean passConfirm(String password, String confPassword) {
        // Case-sensitive exact match. A null first argument throws.
        return password.equals(confPassword);

    }

}
