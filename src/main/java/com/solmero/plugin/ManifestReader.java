package com.solmero.plugin;

import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Reads the intent filters of a plug-in's activities, services and receivers from the binary
 * AndroidManifest.xml in its APK, since no PackageInfo carries them, and registers the components
 * with the plug-in.
 */
final class ManifestReader {

    /**
     * Each chunk's first int, read little-endian, holds the header size in its high 16 bits and
     * the chunk type in its low 16, so one compare checks both.
     */
    private static final int STRING_POOL = 0x001C0001;
    private static final int START_TAG = 0x00100102;
    private static final int END_TAG = 0x00100103;
    /**
     * The data type of an attribute's typed value, kept in the top byte of that value's first
     * word.
     */
    private static final int TYPE_STRING = 3;
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private ManifestReader() {
    }

    /**
     * Hands each component, in manifest order, to the plug-in with one filter that holds the
     * actions and categories of all its intent filters, or none where it has none. The plug-in's
     * PackageInfo must be set.
     */
    static void registerComponents(PluginPackage plugin, String apkPath) throws IOException {
        try (ZipFile zip = new ZipFile(apkPath)) {
            // Binary XML is little-endian, hence false.
            IntStreamReader in = new IntStreamReader(new BufferedInputStream(
                    zip.getInputStream(zip.getEntry("AndroidManifest.xml"))), false);
            String[] strings = null;
            String component = null; // the tag of the component being read
            String className = null;
            IntentFilter filter = null;
            in.skipInt(); // the file chunk's type
            // The file chunk's size counts its own 8-byte header, which has been read.
            int left = in.readInt() - 8;
            while (left > 0) {
                int type = in.readInt();
                int size = in.readInt();
                // Bytes of this chunk consumed so far; whatever a branch leaves unread is skipped
                // at the end, so chunks of other types are passed over whole.
                int read = 8;
                if (type == STRING_POOL) {
                    strings = readStrings(in, size);
                    read = size;
                } else if (type == START_TAG || type == END_TAG) {
                    in.skipBytes(12); // line, comment and namespace
                    String tag = strings[in.readInt()];
                    read = 24;
                    if (type == END_TAG) {
                        // Only the end of the open component's own tag closes it; nested tags end
                        // without effect.
                        if (tag.equals(component)) {
                            register(plugin, component, className, filter);
                            component = null;
                        }
                    } else {
                        in.skipInt(); // attribute start and size
                        // The low 16 bits are the attribute count; the high half is the id index.
                        int count = in.readInt() & 0xFFFF;
                        in.skipInt(); // id, class and style
                        String name = null;
                        for (int i = 0; i < count; i++) {
                            int[] attribute = in.readIntArray(5); // namespace, name, raw, type, data
                            // A namespace of -1 means none, so it is checked before indexing. Only
                            // android:name with a string value is taken; a name given any other
                            // way stays null.
                            if (attribute[0] >= 0 && ANDROID.equals(strings[attribute[0]])
                                    && "name".equals(strings[attribute[1]])
                                    && attribute[3] >>> 24 == TYPE_STRING)
                                name = strings[attribute[4]];
                        }
                        // 8-byte chunk header, 28 bytes of tag fields, then 20 per attribute; e.g.
                        // 3 attributes make 96.
                        read = 36 + 20 * count;
                        if (tag.equals("activity") || tag.equals("service")
                                || tag.equals("receiver")) {
                            component = tag;
                            className = resolve(plugin.getPackageName(), name);
                            // Each component starts with no filter, so an earlier component's
                            // actions never carry over.
                            filter = null;
                        } else if (component != null
                                && (tag.equals("action") || tag.equals("category"))) {
                            if (filter == null)
                                filter = new IntentFilter();
                            if (tag.equals("action"))
                                filter.addAction(name);
                            else
                                filter.addCategory(name);
                        }
                    }
                }
                in.skipBytes(size - read);
                left -= size;
            }
        }
    }

    /**
     * Reads a UTF-16 string pool whose 8-byte chunk header has been read.
     */
    private static String[] readStrings(IntStreamReader in, int size) throws IOException {
        int count = in.readInt();
        in.skipBytes(8); // style count and flags
        int stringsStart = in.readInt();
        int stylesStart = in.readInt();
        int[] offsets = in.readIntArray(count);
        // The offsets table starts 28 bytes into the chunk, right after the header, and the style
        // offsets run from its end up to the string data.
        in.skipBytes(stringsStart - 28 - 4 * count); // the style offsets
        // String data runs to the styles or, with none, to the chunk's end; e.g. strings at 0x40
        // in a 0x100-byte chunk with no styles give 96 chars.
        char[] chars = new char[((stylesStart == 0 ? size : stylesStart) - stringsStart) / 2];
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) in.readBytesAsInt(2);
        // Skips an odd trailing byte and the styles, so exactly size bytes have been read, as the
        // caller expects.
        in.skipBytes(size - stringsStart - 2 * chars.length);
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            int start = offsets[i] / 2; // a 16-bit length precedes each string
            // Offsets are in bytes from stringsStart; e.g. offset 8 gives index 4, the length sits
            // in chars[4] and the text starts at chars[5].
            strings[i] = new String(chars, start + 1, chars[start]);
        }
        return strings;
    }

    /**
     * A name that starts with a dot, or has none, is relative to the package.
     */
    private static String resolve(String packageName, String name) {
        // With package com.x, ".Main" and "Main" both give com.x.Main, and "a.Main" stays as it
        // is.
        if (name.startsWith("."))
            return packageName + name;
        return name.indexOf('.') < 0 ? packageName + "." + name : name;
    }

    private static void register(PluginPackage plugin, String component, String className,
                                 IntentFilter filter) {
        ResolveInfo info = new ResolveInfo();
        info.filter = filter;
        if (component.equals("activity")) {
            info.activityInfo = plugin.findActivity(className);
            plugin.registerResolveInfo(info);
        } else if (component.equals("service")) {
            info.serviceInfo = plugin.findService(className);
            plugin.addService(info);
        } else {
            // ResolveInfo has no field of its own for receivers, so they go into activityInfo.
            info.activityInfo = plugin.findReceiver(className);
            plugin.addReceiver(info);
        }
    }
}
