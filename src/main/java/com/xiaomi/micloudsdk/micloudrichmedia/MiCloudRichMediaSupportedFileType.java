/*
 * Checks type strings against two fixed sets: every type the service takes, and the MiXin 2.0
 * subset that callers send down separate paths.
 */
package com.xiaomi.micloudsdk.micloudrichmedia;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The file types the rich-media service takes. MiXin 2.0 types are uploaded and fetched through
 * their own paths.
 */
public class MiCloudRichMediaSupportedFileType {
    public static final String IMAGE = "image";
    public static final String AUDIO = "audio";
    public static final String VIDEO = "video";
    public static final String MIXIN2_IMAGE = "mixin2_image";
    public static final String MIXIN2_AUDIO = "mixin2_audio";
    public static final String MIXIN2_VIDEO = "mixin2_video";

    private static final HashSet<String> MIXIN2_TYPES = new HashSet<>(Arrays.asList(
            MIXIN2_IMAGE, MIXIN2_AUDIO, MIXIN2_VIDEO));

    /**
     * Holds the three MiXin 2.0 types as well, so isSupported is true for every type isMiXin2
     * accepts.
     */
    private static final HashSet<String> SUPPORTED_TYPES = new HashSet<>(Arrays.asList(
            IMAGE, AUDIO, VIDEO, MIXIN2_IMAGE, MIXIN2_AUDIO, MIXIN2_VIDEO));

    /**
     * The lookup is exact and case-sensitive, so null, an unknown string or a variant such as
     * "Image" gives false.
     */
    public static boolean isSupported(String type) {
        return SUPPORTED_TYPES.contains(type);
    }

    public static boolean isMiXin2(String type) {
        return MIXIN2_TYPES.contains(type);
    }
}
