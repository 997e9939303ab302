/*
 * Checks that every resource id in the R.java written by aapt at build time equals the matching
 * field of the committed R classes, found by reflection. The generated source is read as text with
 * comments stripped, then scanned with one regex that yields class headers, int fields and int[]
 * fields in file order. Each field is compared with the field of the same name in the most
 * recently seen class. A lower bound on the number of checked fields keeps an empty or unparsed
 * file from passing.
 */
package com.xiaomi.finance.identity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The ids aapt gives the resources (its own R.java, written at build time) must equal the
 * committed R classes that the code is compiled against.
 */
public class ResourceIdsTest {
    /**
     * Three alternatives: group 1 is a nested class name, groups 2 and 3 an int field and its hex
     * or decimal value, groups 4 and 5 an int[] field and the text between its braces.
     */
    private static final Pattern ITEM = Pattern.compile(
            "class (\\w+)|int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);|int\\[\\] (\\w+)\\s*=\\s*\\{([^}]*)\\}");

    @Test
    public void generatedIdsEqualCommittedR() throws Exception {
        String path = System.getProperty("build.dir", "target")
                + "/generated-r/com/xiaomi/finance/identity/R.java";
        // Block comments are removed first so text inside them is never matched; (?s) lets the
        // lazy .*? span lines and stop at the first closing marker.
        String source = new String(Files.readAllBytes(Paths.get(path)), "UTF-8")
                .replaceAll("(?s)/\\*.*?\\*/", "");
        Matcher m = ITEM.matcher(source);
        String type = null;
        int checked = 0;
        while (m.find()) {
            if (m.group(1) != null) {
                // Fields belong to the last class header seen, so this relies on each class header
                // preceding its fields in the source.
                type = m.group(1);
            } else if (m.group(2) != null) {
                // Long.decode accepts the 0x prefix, and the int cast keeps the low 32 bits, so
                // 0x7f050010 compares as 2131034128.
                assertEquals(type + "." + m.group(2), (int) Long.decode(m.group(3)).longValue(),
                        committed(type, m.group(2)).getInt(null));
                checked++;
            } else {
                String[] parts = m.group(5).trim().split("\\s*,\\s*");
                int[] ids = new int[parts.length];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = (int) Long.decode(parts[i]).longValue();
                }
                assertArrayEquals(type + "." + m.group(4), ids,
                        (int[]) committed(type, m.group(4)).get(null));
                checked++;
            }
        }
        // A file in which the regex matched nothing would otherwise pass with zero checks.
        assertTrue(checked > 100);
    }

    /** The app's R, else the library's (its strings), else the one library xml no R names. */
    private static java.lang.reflect.Field committed(String type, String name) throws Exception {
        // The app's R is tried first, then the library's; a missing class or field moves on to the
        // next prefix.
        for (String r : new String[]{"com.xiaomi.finance.identity.R$", "com.miui.internal.R$"}) {
            try {
                return Class.forName(r + type).getField(name);
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                // try the next one
            }
        }
        // Last resort: a name such as xml plus sync_settings_example becomes
        // xml_sync_settings_example; if absent, NoSuchFieldException fails the test.
        return LibraryIds.class.getField(type + "_" + name);
    }

    /**
     * Holds the expected id of a library xml resource that neither committed R declares.
     */
    public static class LibraryIds {
        public static final int xml_sync_settings_example = 0x7f050010;
    }
}
