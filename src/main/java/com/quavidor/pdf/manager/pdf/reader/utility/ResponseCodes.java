/*
 * Result codes, DONE 1 and FAIL 0, held in reassignable static fields.
 */
package com.quavidor.pdf.manager.pdf.reader.utility;

public class ResponseCodes {
    public static int DONE = 1, FAIL = 0;
}
