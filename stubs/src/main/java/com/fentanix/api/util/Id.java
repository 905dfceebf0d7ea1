// Stand-in for the repository host's Id: written from the imex code's calls; not the real host.
package com.fentanix.api.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.util.UUID;

/**
 * An object id: a GUID, written "{XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}" with upper-case hex
 * digits. Ids are equal when their GUIDs are.
 */
public final class Id {

    private final String value;

    /**
     * @param id a GUID with or without braces, in any case
     * @throws EngineRuntimeException E_BAD_PARAMETER if the string is no GUID
     */
    public Id(String id) {
        if (!isId(id)) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { "id", id });
        }
        String bare = (id.charAt(0) == '{') ? id.substring(1, id.length() - 1) : id;
        this.value = "{" + bare.toUpperCase() + "}";
    }

    /**
     * @return a new, random id
     */
    public static Id createId() {
        return new Id(UUID.randomUUID().toString());
    }

    /**
     * @return whether the string is a GUID (8-4-4-4-12 hex digits), with or without braces, in
     *     any case; false for null
     */
    public static boolean isId(String id) {
        if (id == null) {
            return false;
        }
        String bare = id;
        if (id.length() == 38 && id.charAt(0) == '{' && id.charAt(37) == '}') {
            bare = id.substring(1, 37);
        }
        if (bare.length() != 36) {
            return false;
        }
        for (int i = 0; i < 36; i++) {
            char c = bare.charAt(i);
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                if (c != '-') {
                    return false;
                }
            } else if (Character.digit(c, 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the 16 GUID bytes in field order: Data1 (4 bytes), Data2 and Data3 (2 bytes each)
     *     little-endian, then the last 8 bytes as written
     */
    public byte[] getBytes() {
        String hex = value.substring(1, 37).replace("-", "");
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Data1, Data2 and Data3 are stored little-endian: reverse each field's bytes.
        reverse(b, 0, 4);
        reverse(b, 4, 2);
        reverse(b, 6, 2);
        return b;
    }

    private static void reverse(byte[] b, int start, int length) {
        for (int i = 0; i < length / 2; i++) {
            byte t = b[start + i];
            b[start + i] = b[start + length - 1 - i];
            b[start + length - 1 - i] = t;
        }
    }

    public boolean equals(Object o) {
        return (o instanceof Id) && value.equals(((Id) o).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    /**
     * @return the braced, upper-case form
     */
    public String toString() {
        return value;
    }
}
