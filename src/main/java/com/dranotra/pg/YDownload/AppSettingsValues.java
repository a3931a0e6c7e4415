/*
 * Process-wide mutable flags with default values, read and changed directly through static fields.
 */
package com.dranotra.pg.YDownload;

public class AppSettingsValues {

    public static boolean showPopupPlayer = true;
    public static boolean downloadImages = true;
    public static boolean notifyMessages = false;
    public static boolean notifyUpdate = false;
}
