/*
 * Stand-in for the terminal library's management response (replacement), as the terminal
 * stand-in fills it.
 */
package com.pax.poslink;

public class ManageResponse {
    public String ResultCode;
    public String ResultTxt;
    public String OSVersion;
    public String ExtData;
    public String Checksum;
}
