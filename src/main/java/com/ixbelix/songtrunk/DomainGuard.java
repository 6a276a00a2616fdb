/*
 * Decides which URLs the app's web view may load and turns download URLs into safe local file
 * names. isAllowed accepts about:blank, or an https URL whose host equals HOST exactly, and treats
 * any parse failure as a rejection. guessFileName takes the filename from a Content-Disposition
 * header if it can, else the URL's last path segment, then sanitizes and shortens it. The
 * constructor is private, so callers share INSTANCE.
 */
package com.ixbelix.songtrunk;

import android.net.Uri;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DomainGuard {

    private static final String HOST = "site.example";
    private static final String ENTRY = "https://site.example/pwa?client=android";
    private static final int MAX_FILENAME = 80;

    public String entry() {
        return ENTRY;
    }

    public String host() {
        // Lowercases with Locale.ROOT so the result does not depend on the device locale.
        return HOST.toLowerCase(Locale.ROOT);
    }

    public boolean isAllowed(String url) {
        if (url.equals("about:blank")) return true;
        try {
            Uri u = Uri.parse(url);
            return "https".equalsIgnoreCase(u.getScheme()) && HOST.equals(u.getHost());
        } catch (Throwable t) {
            return false;
        }
    }

    public String guessFileName(String url, String contentDisposition) {
        String name = null;
        if (contentDisposition != null) {
            // Matches both filename= and filename*=UTF-8''; e.g. attachment; filename="a b.mp3"
            // captures a b.mp3, and the encoded form is not percent-decoded.
            Pattern p = Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher m = p.matcher(contentDisposition);
            if (m.find(0)) {
                // Take group 1 when present; a group that did not match reads as "".
                if (1 <= m.groupCount()) {
                    String group = m.group(1);
                    name = group != null ? group : "";
                }
            }
        }
        if (name == null) {
            name = Uri.parse(url).getLastPathSegment();
            if (name == null) name = "songtrunk-download";
        }
        // Any char other than ASCII letters, digits, dot, underscore, hyphen or U+4E00–U+9FA5
        // becomes _, so "a b.mp3" ends up as a_b.mp3.
        Pattern p2 = Pattern.compile("[^A-Za-z0-9._\\-\\u4e00-\\u9fa5]");
        String safe = p2.matcher(name).replaceAll("_");
        // Keeps at most MAX_FILENAME chars; an empty header name ends up blank and gets the
        // default.
        String substring = safe.substring(0, Math.min(MAX_FILENAME, safe.length()));
        return isBlank(substring) ? "songtrunk-download" : substring;
    }

    // True when the text is empty or holds only whitespace or space characters.
    private static boolean isBlank(String text) {
        // Checks both tests so a non-breaking space, which isWhitespace rejects but isSpaceChar
        // accepts, also counts as blank.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                return false;
            }
        }
        return true;
    }

    public static final DomainGuard INSTANCE = new DomainGuard();

    private DomainGuard() { }
}
