/*
 * Names of preference keys used by the identity module.
 */
package com.xiaomi.finance.identity.util;

public interface PrefConstants {
    String PREF_KEY_FACE_ID_UUID = "pref_face_id_uuid";
}
