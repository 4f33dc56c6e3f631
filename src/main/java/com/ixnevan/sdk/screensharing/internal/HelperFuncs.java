package com.ixnevan.sdk.screensharing.internal;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.ixnevan.corelib.logging.Logging;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Static helpers for text encoding, little-endian byte packing, process and file reading, device
 * naming and IPv4 parsing.
 */
public class HelperFuncs {

    private static final char[] base64Chars = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
            "abcdefghijklmnopqrstuvwxyz0123456789+/").toCharArray();
    /**
     * Shared Timer created once when the class loads; its thread lives as long as the process and
     * is never cancelled here.
     */
    public static Timer timer;

    static {
        timer = new Timer();
    }

    /**
     * Convert ascii bytes of buffer to String
     *
     * @param buffer byte
     * @return String
     */
    public static final String decodeAscii(byte[] buffer) {
        return decodeBytes(buffer, "ASCII");
    }

    /**
     * Convert utf16 bytes of buffer to String
     *
     * @param buffer byte
     * @return String
     */
    public static final String decodeUtf16Le(byte[] buffer) {
        return decodeBytes(buffer, "UTF-16LE");
    }

    /**
     * Convert utf8 bytes of buffer to String
     *
     * @param buffer byte
     * @return String
     */
    public static final String decodeUtf8(byte[] buffer) {
        return decodeBytes(buffer, "UTF-8");
    }

    /**
     * Convert bytes to string based on encoding
     *
     * @param buffer byte
     * @param encoding String
     * @return String
     */
    protected static String decodeBytes(byte[] buffer, String encoding) {
        // An unsupported encoding yields "" rather than an exception.
        String result = "";

        try {
            // trim() also strips trailing NUL padding, so fixed-size buffers decode to their text
            // only.
            result = new String(buffer, encoding).trim();
        } catch (UnsupportedEncodingException e) {
            Logging.error("HelperFuncs", "toEncoding UnsupportedEncodingException " + e.getMessage());
        }

        return result;
    }

    /**
     * Convent bytes of string to ascii bytes of buffer
     *
     * @param s String
     * @return byte
     */
    public static final byte[] encodeAscii(String s) {
        return encodeBytes(s, "ASCII");
    }

    /**
     * Convent bytes of string to utf16 bytes of buffer
     *
     * @param s String
     * @return byte
     */
    public static final byte[] encodeUtf16Le(String s) {
        return encodeBytes(s, "UTF-16LE");
    }

    /**
     * Convent bytes of string to utf8 bytes of buffer
     *
     * @param s String
     * @return byte
     */
    public static final byte[] encodeUtf8(String s) {
        return encodeBytes(s, "UTF-8");
    }

    /**
     * Convent bytes of string to bytes of buffer based on encoding
     *
     * @param s String
     * @param encoding String
     * @return byte
     */
    public static final byte[] encodeBytes(String s, String encoding) {
        byte[] result = null;
        // A null string encodes to an empty array, never to null.
        if(s == null) {
            result = new byte[0];
        } else {
            try {
                result = s.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                Logging.error("HelperFuncs", "toEncodedBytes UnsupportedEncodingException " + e.getMessage());
                result = new byte[0];
            }
        }


        return result;
    }

    /**
     * Normalize utf8 string
     *
     * @param value String
     * @return String
     */
    public final static String normalizeUtf8(String value) {
        String result = "";
        if (value == null)
            Logging.error("HelperFuncs", "encodeUTF8: got null string");
        else
            result = value;
        // The round trip through UTF-8 replaces unpaired surrogates with the replacement
        // character, so the result always encodes cleanly.
        try {
            byte[] p = result.getBytes("UTF8");
            result = new String(p, "UTF8");
        } catch (UnsupportedEncodingException uee) {
            Logging.error("HelperFuncs", "encodeUTF8: " + uee.getMessage());
        }
        return result;
    }

    /**
     * Converts a string into an int. If the string can't be parsed zero is returned.
     *
     * @param dec The string to convert.
     * @return The resulting int or zero if the string can't be parsed.
     */
    public static final int parseInt(String dec) {
        return parseIntOrDefault(dec, 0);
    }

    /**
     * Converts a string into an int. If the string can't be parsed the default value is returned.
     *
     * @param s The string to convert
     * @param def The value returned if the string can't be parsed
     * @return The resulting int or def if the string can't be parsed.
     */
    public static final int parseIntOrDefault(String s, int def) {
        try {
            // Null, empty, whitespace or out-of-range input all throw NumberFormatException and
            // fall back to def.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Converts the 4 bytes at the offset of the buffer into an int.
     *
     * @param buffer The buffer containing the bytes to convert
     * @param offset The offset within the buffer
     * @return The resulting int
     */
    public static final int readIntLE(byte[] buffer, int offset) {
        // Each byte is masked after shifting to undo sign extension; bytes {0x01,0x02,0x03,0x04}
        // at offset give 0x04030201. Needs offset+3 within the buffer.
        return (buffer[offset + 3] << 24) & 0xff000000 |
                (buffer[offset + 2] << 16) & 0x00ff0000 |
                (buffer[offset + 1] << 8) & 0x0000ff00 |
                (buffer[offset]) & 0x000000ff;
    }

    /**
     * Converts an int to a byte[4]
     *
     * @param value The int to convert
     * @return The resulting byte[4]
     */
    public static final byte[] intToBytes(int value) {
        final int SIZE = 4;
        byte[] result = new byte[SIZE];
        for(int i = 0; i < SIZE; ++i) {
            // Least significant byte first: 0x04030201 becomes {0x01,0x02,0x03,0x04}, matching
            // readIntLE.
            result[i] = (byte) (value & 0xff);
            value >>= 8;
        }
        return result;
    }

    /**
     * Writes only the low 16 bits, little-endian; higher bits of value are dropped.
     */
    public static final byte[] shortToBytes(int value) {
        final int SIZE = 2;
        byte[] result = new byte[SIZE];
        for (int i = 0; i < SIZE; ++i) {
            result[i] = (byte) (value & 0xff);
            value >>= 8;
        }
        return result;
    }

    /**
     * Converts a long to a byte[8]
     *
     * @param value The long to convert
     * @return The resulting byte[8]
     */
    public static final byte[] longToBytes(long value) {
        final int SIZE = 8;
        byte[] result = new byte[SIZE];
        for(int i = 0; i < SIZE; ++i) {
            result[i] = (byte) (value & 0xff);
            value >>= 8;
        }
        return result;
    }

    /**
     * Compresses a string
     *
     * @param word String
     * @return Compressed byte[]
     */
    public static final byte[] compressString(String word) {
        StringCompressor lCryptor = new StringCompressor();
        lCryptor.add(word);
        return lCryptor.toByteArray();
    }

    private static boolean loggedError = false;

    /**
     * Runs a process.
     *
     * @param cmdline The commandline to execute
     * @return The output of the process as a list of lines (without any line-breaks), or null on an IOException
     */
    public static final List<String> runCommandLines(String cmdline) {
        BufferedReader stdout = null;
        BufferedReader stdin = null;
        LinkedList<String> result = null;

        try {
            Process process = Runtime.getRuntime().exec(cmdline);

            stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
            stdin = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            result = new LinkedList<String>();
            // All of stdout is read before stderr, so a process that fills its stderr pipe can
            // block this loop.
            for (String line = null; (line = stdout.readLine()) != null; ) {
                result.add(line);
            }

            // stderr is read only if data is already buffered; just the first error line is
            // logged, once per process lifetime.
            if (stdin.ready())
                for (String line = null; (line = stdin.readLine()) != null; ) {
                    if (!loggedError) {
                        loggedError = true;
                        Logging.warning("HelperFuncs", "exec: error" + line);
                    }
                }
        } catch (IOException e) {
            Logging.error("HelperFuncs", "IOException in exec()");
            // Returning from catch still runs finally, so the readers are closed on failure too.
            return null;
        } finally {
            try {
                if (stdout != null) {
                    stdout.close();
                }
                if (stdin != null) {
                    stdin.close();
                }
            } catch (IOException e) {
                Logging.warning("HelperFuncs", "IOException in exec()");
            }
        }
        return result;
    }

    /**
     * Reads the contents of a file and returns them as a list of lines.
     *
     * @param filename The name of the file to read
     * @return The contents of the file as a list of lines, or null if it can't be read
     */
    public static final List<String> readFileLines(String filename) {
        LinkedList<String> result = null;

        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(filename, "r");

            result = new LinkedList<String>();
            // RandomAccessFile.readLine maps each byte to one char, so multi-byte UTF-8 text is
            // not decoded.
            for (String line = null; (line = file.readLine()) != null; ) {
                result.add(line);
            }

        } catch (FileNotFoundException e) {
            Logging.error("HelperFuncs", "File '" + filename + "' not found!");
            return null;
        } catch (IOException e) {
            Logging.error("HelperFuncs", "IOException in readFile()");
            return null;
        } finally {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                Logging.warning("HelperFuncs", "IOException in readFile()");
            }
        }

        return result;
    }

    /**
     * Opens the specified url
     *
     * @param url String
     * @return boolean
     */

    public final static boolean openUrl(String url) {
        boolean result = false;

        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // NEW_TASK is required because the intent may be started from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ContextHelper.startActivity(intent);
                result = true;
            } catch (ActivityNotFoundException e) {
            }
        }

        return result;
    }

    /**
     * Determines if the calling thread is the main thread
     *
     * @return boolean
     */
    public final static boolean isMainThread() {
        // Threads without a Looper have myLooper() null, which never equals the main looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Gets the account device name
     *
     * @return String
     */
    public final static String getDeviceName() {
        String result = "";
        KeepAliveManager keepAliveManager = KeepAliveManager.getInstance();

        BuddyListManager klinfo = keepAliveManager.getKeepAlive();

        // Preference order: online account name, then the local part of the first Google account,
        // then manufacturer and model.
        if (klinfo != null && klinfo.getConnectionState() == BuddyListManager.ConnectionState.online) {
            result = klinfo.getAccountName();

            if (result != null && result.length() > 0) {
                return result;
            }
        }

        Context ctx = ContextHelper.getContext();

        if (ctx.checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            AccountManager accMngr = AccountManager.get(ctx);
            Account[] accounts = accMngr.getAccountsByType("com.google");
            if (accounts != null && accounts.length > 0) {
                String[] x = accounts[0].name.split("@");
                if (x.length > 0 && x[0] != null) {
                    return x[0];
                }
            }
        }

        String manufacturer = android.os.Build.MANUFACTURER;

        // BRAND is the fallback when MANUFACTURER is empty.
        if (manufacturer == null || manufacturer.length() == 0)
            manufacturer = android.os.Build.BRAND;

        if (manufacturer == null)
            manufacturer = "";

        String model = android.os.Build.MODEL;

        if (model == null)
            model = "";

        return manufacturer + " " + model;
    }

    /**
     * Determines whether given string is empty or null
     * @param s String
     * @return boolean
     */
    public final static boolean isEmpty(String s){
        return s == null || s.length() == 0;
    }

    /**
     * Determines whether given permission is granted for the context
     *
     * @param ctx  Context
     * @param perm String
     * @return boolean
     */
    public static boolean hasPermission(Context ctx, String perm) {
        // Checks against this process's own pid and uid rather than a caller's.
        return (ctx.checkPermission(perm, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED);
    }

    public static enum TriState {
        Unknown,
        Yes,
        No
    }

    public final static String getOwnIpAddress() {

        try {
            // Returns the first non-loopback IPv4 address in interface order, or "" if none exists
            // or enumeration fails.
            for (NetworkInterface next : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(next.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String ip = addr.getHostAddress().toUpperCase(Locale.US);
                        if (InetAddressUtils.isIPv4Address(ip)) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logging.warning("HelperFuncs", "getOwnIPAddress: " + ex.getMessage());
        }

        return "";
    }

    /**
     * Parses a dotted IPv4 address into an int; returns 0 if the string is not a valid address.
     */
    public final static int parseIPv4Address(String str) {
        int result = 0;

        int address = 0;
        int currentNumber = 0;
        int currentNumberDigitCount = 0;
        int octets = 0;

        // Throws NullPointerException on null str.
        for (int i = 0; i < str.length(); ++i) {
            int chr = (int) str.charAt(i);
            // Digits; more than three in one octet rejects the address.
            if (chr >= 0x30 && chr <= 0x39) {
                currentNumber = 10 * currentNumber + (chr - 0x30);
                ++currentNumberDigitCount;
                if (currentNumberDigitCount > 3) {
                    return result;
                }
            } else if (chr == 0x2E) { // .
                if (currentNumberDigitCount == 0 ||
                        currentNumber > 0xFF ||
                        ++octets > 3) {
                    return result;
                } else {
                    address = (address << 8) + currentNumber;
                    currentNumberDigitCount = 0;
                    currentNumber = 0;
                }
            } else if (chr == 0x20 || chr == 0x09) {
                // allow spaces and tabs
            } else {
                return result;
            }
        }

        if (currentNumberDigitCount != 0 && currentNumber <= 0xFF && octets == 3) {
            result = (address << 8) + currentNumber;
        }

        return result;
    }

    /**
     * Formats a string in the default locale
     *
     * @param resId The resource id of the format string
     * @param args  The arguments to put into the resolved string
     * @return The formated string.
     */
    public final static String formatString(int resId, Object... args) {
        return formatString(Locale.getDefault(), resId, args);
    }

    /**
     * Formats a string in the given locale
     *
     * @param loc   The locale to use for formatting the string
     * @param resId The resource id of the format string
     * @param args  The arguments to put into the resolved string
     * @return The formated string.
     */
    public final static String formatString(Locale loc, int resId, Object... args) {
        String source = ContextHelper.getString(resId);

        if (source != null) {
            try {
                source = String.format(loc, source, args);
            } catch (IllegalFormatException e) {
                e.printStackTrace();
                Logging.error("HelperFuncs", "formatString() " + e.getMessage() + " with format=" + source);
            }
        }
        return source;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Bitmap reuseBitmap(Bitmap bmp, int width, int height, Bitmap.Config conf) {
        if (bmp != null) {
            // reconfigure exists from API 19; it throws when the new size exceeds the bitmap's
            // allocation, and then a new bitmap is made.
            if (Build.VERSION.SDK_INT >= 19) {
                try {
                    bmp.reconfigure(width, height, conf);
                    return bmp;
                } catch (IllegalArgumentException e) {
                }
            }
            // The old bitmap is recycled before allocating, so callers must not use bmp afterward
            // unless it was returned.
            bmp.recycle();
        }
        return Bitmap.createBitmap(width, height, conf);
    }
}
