/*
 * Constants that identify connection events, which are grouped by transport: the net_ codes are
 * 10000x, the bt_ codes are 10001x and the usb_ codes are 10002x. Alongside them are a short Toast
 * helper and a byte-to-hex formatter.
 */
package com.mivano.thermallibrary;

import android.content.Context;
import android.widget.Toast;

public class CString {
    /**
     * Within each transport, the last digit means the same thing: 1 is connected, 2 is
     * disconnected, 3 is a connect error, 4 is a send error, 5 is data read and 6 is connecting.
     */
    public static final int net_Connected = 100001;
    public static final int net_DisConnected = 100002;
    public static final int net_ConnectError = 100003;
    public static final int net_SendError = 100004;
    public static final int net_ReadData = 100005;
    public static final int net_Connecting = 100006;

    public static String reData = "reData";


    public static void Toash(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads only the first size bytes, so size must not exceed src.length. Each byte becomes two
     * lowercase hex digits, with a 0 padded in front of values below 0x10; for example {0x0A,
     * 0xFF} becomes "0aff".
     */
    public static String bytesToHexString(byte[] src, int size) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        // A null or empty array yields null, not an empty string, whatever size is.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int n = 0; n < size; n++) {
            stmp = Integer.toHexString(src[n] & 0xFF);
            sb.append((stmp.length() < 2) ? 0 : "");
            sb.append(stmp);
        }
        return sb.toString();
    }

    public static final int bt_Connected = 100011;
    public static final int bt_DisConnected = 100012;
    public static final int bt_ConnectError = 100013;
    public static final int bt_SendError = 100014;
    public static final int bt_ReadData = 100015;
    public static final int bt_Connecting = 100016;

    public static final int usb_Connected = 100021;
    public static final int usb_DisConnected = 100022;
    public static final int usb_ConnectError = 100023;
    public static final int usb_SendError = 100024;
    public static final int usb_ReadData = 100025;
    public static final int usb_Connecting = 100026;
}
