/*
 * Distinct request codes, 100 to 103, one per permission prompt.
 */
package com.dranotra.pg.YDownload;

public class permissions {
    static int WRITE_EXTERNAL=100;
    static int READ_EXTERNAL=101;
    static int DRAW_OVER_APPS=102;
    static int RECORD=103;
}
