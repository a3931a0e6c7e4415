package com.dranotra.pg.YDownload;

import android.graphics.Bitmap;

/**
 * The logged-in account as the menu shows it.
 */
public class AccountDataObject {
    String username;
    String email;
    /**
     * Set by getAccountData; null when the photo stream cannot be decoded.
     */
    Bitmap thumb;
}
