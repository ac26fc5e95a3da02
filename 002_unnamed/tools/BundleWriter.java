/*
 * Compiles a text description into the binary bundle 0.res. tokenize splits the text into a token
 * queue, and the statement loop in write consumes it. Header, property and style bytes go to three
 * separate buffers, while strings, images and element trees become Entry objects keyed by short
 * id. element, sequence and field expand macros and encode element fields from the ELEMENTS
 * signatures, adding a string entry for each new text they meet. write then lays out the header,
 * the counts, a group table of ids and offsets, and the payloads; payloads with equal content are
 * stored once. The table size is computed before the offsets are written, and it is checked
 * against the real size.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Writes the song app's resource bundle /0.res and its splash /9001.res from the plain-text
 * description bundle.txt, in the layout Resources, ArchiveEntry, FontSpec and Element read.
 * Run from the project root: java 002_unnamed/tools/BundleWriter.java [description] [output folder]
 */
public class BundleWriter {

    /** Element keyword: type byte, then one code per field (see field()). */
    private static final Map<String, String> ELEMENTS = Map.ofEntries(
            Map.entry("label", "11 s t p p e e f b"), Map.entry("panel", "12 s p p e e f"),
            Map.entry("bitmap", "14 s r p p f n"), Map.entry("anim", "15 k s r p p f"),
            Map.entry("table", "21 s p p e b b =35 L"), Map.entry("row", "24 b k b L"),
            Map.entry("cell", "25 s t f p =0"), Map.entry("icon", "26 s r f n z"),
            Map.entry("empty", "27"), Map.entry("option", "31 k L L"),
            Map.entry("list", "32 s p p f e e s s s r r e b b z z b r r b I"));

    /**
     * write throws if the finished bundle exceeds this many bytes.
     */
    private static final int MAX_BUNDLE = 60000;

    /**
     * Consumed from the front; macro expansion pushes tokens back onto the front so they are read
     * next.
     */
    private final Deque<String> tokens = new ArrayDeque<>();
    /**
     * Maps a macro name to its body tokens, whose $1 to $9 placeholders are filled from the tokens
     * that follow the macro's name.
     */
    private final Map<String, List<String>> macros = new HashMap<>();
    /**
     * Insertion order fixes the order of rows in the group table and of the payloads; a put that
     * returns non-null marks a duplicate id.
     */
    private final Map<Short, Entry> entries = new LinkedHashMap<>();
    /**
     * Each distinct text token, quote marker included, maps to the one string entry made for it.
     */
    private final Map<String, Short> textIds = new HashMap<>();
    /**
     * Ids for texts are handed out from 0x3001 upward, so a "string" statement that uses one of
     * these ids fails as a duplicate.
     */
    private short nextTextId = 0x3001;

    /**
     * sizes is empty for strings and trees, {w, h} for a plain image and four values for a 0x22
     * image; when it is non-empty, the table row also carries the data length.
     */
    private static final class Entry {
        int type;
        byte[] data;
        int[] sizes = new int[0];
    }

    public static void main(String[] args) throws IOException {
        Path source = Paths.get(args.length > 0 ? args[0] : "002_unnamed/tools/bundle.txt");
        Path out = Paths.get(args.length > 1 ? args[1] : "002_unnamed/src/main/resources");
        // write also writes any splash files into the output folder; 0.res is written only after
        // the whole description has compiled.
        byte[] bundle = new BundleWriter().write(Files.readString(source), out);
        Files.write(out.resolve("0.res"), bundle);
        System.out.println("0.res: " + bundle.length + " bytes");
    }

    private byte[] write(String text, Path out) throws IOException {
        tokenize(text);
        ByteArrayOutputStream headBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream propBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream styleBytes = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(headBytes);
        DataOutputStream props = new DataOutputStream(propBytes);
        DataOutputStream styles = new DataOutputStream(styleBytes);
        // Stays "en" unless a header sets it; it is written once, in the group table.
        String locale = "en";
        int propCount = 0;
        int styleCount = 0;

        while (!tokens.isEmpty()) {
            String keyword = tokens.pop();
            switch (keyword) {
            case "header":
                // Header layout: a fixed short, two texts, three bytes, a long and the locale
                // text.
                head.writeShort(0x2580);
                head.writeUTF(text(tokens.pop()));
                head.writeUTF(text(tokens.pop()));
                for (int i = 0; i < 3; i++) head.writeByte(num(tokens.pop()));
                head.writeLong(Long.parseLong(tokens.pop()));
                head.writeUTF(locale = text(tokens.pop()));
                break;
            case "int":
            case "bool":
            case "str":
                // Each property is its id short, a type byte (2 int, 3 bool, 1 str) and its value.
                props.writeShort(num(tokens.pop()));
                propCount++;
                if (keyword.equals("int")) {
                    props.writeByte(2);
                    props.writeInt(num(tokens.pop()));
                } else if (keyword.equals("bool")) {
                    props.writeByte(3);
                    props.writeBoolean(Boolean.parseBoolean(tokens.pop()));
                } else {
                    props.writeByte(1);
                    props.writeUTF(text(tokens.pop()));
                }
                break;
            case "style":
                styles.writeByte(num(tokens.pop()));
                // Three colours, then a zero int, seven bytes and a final int.
                for (int i = 0; i < 3; i++) styles.writeInt(colour(tokens.pop()));
                styles.writeInt(0);
                for (int i = 0; i < 7; i++) styles.writeByte(num(tokens.pop()));
                styles.writeInt(num(tokens.pop()));
                styleCount++;
                break;
            case "string":
                entry(num(tokens.pop()), 0x01, utf(text(tokens.pop())));
                break;
            case "image": {
                short id = (short) num(tokens.pop());
                int w = num(tokens.pop()), h = num(tokens.pop());
                byte[] png = png(w, h, colour(tokens.pop()));
                // If no token follows, or the next one does not start with a digit (the next
                // statement's keyword), the image is plain 0x21 with {w, h}; otherwise two more
                // numbers make it 0x22 with four sizes.
                if (tokens.isEmpty() || !Character.isDigit(tokens.peek().charAt(0))) {
                    entry(id, 0x21, png).sizes = new int[] { w, h };
                } else {
                    entry(id, 0x22, png).sizes = new int[] { w, h, num(tokens.pop()), num(tokens.pop()) };
                }
                break;
            }
            case "splash": {
                String file = tokens.pop();
                int w = num(tokens.pop()), h = num(tokens.pop());
                // A splash is written as its own file and gets no entry in the bundle.
                Files.write(out.resolve(file), png(w, h, colour(tokens.pop())));
                break;
            }
            case "macro": {
                String name = tokens.pop();
                expect("{");
                List<String> body = new ArrayList<>();
                // The body ends at the first "}", so a body cannot hold a nested brace.
                for (String t; !(t = tokens.pop()).equals("}");) body.add(t);
                macros.put(name, body);
                break;
            }
            case "tree": {
                short id = (short) num(tokens.pop());
                ByteArrayOutputStream tree = new ByteArrayOutputStream();
                // The tree payload is a short holding the tree's byte length, followed by the
                // tree's bytes.
                sequence(new DataOutputStream(tree), false);
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                DataOutputStream p = new DataOutputStream(payload);
                p.writeShort(tree.size());
                tree.writeTo(p);
                entry(id, 0x11, payload.toByteArray());
                break;
            }
            default:
                throw new IOException("unknown statement " + keyword);
            }
        }

        // The group table comes before the payloads, so its size fixes their offsets.
        int tableSize = 2 + utf(locale).length + 2;
        // Each row is a 2-byte id, a zero byte, a 4-byte offset and a type byte, so 8 bytes, plus
        // 2 per size and 4 for the length when sizes exist. For example, an image with {w, h}
        // takes 16 bytes, and the start value for locale "en" is 2 + 4 + 2 = 8.
        for (Entry e : entries.values()) tableSize += 8 + 2 * e.sizes.length + (e.sizes.length > 0 ? 4 : 0);
        // The first payload starts after the header, the property count and properties, the style
        // count and styles, and the whole table.
        int offset = headBytes.size() + 2 + propBytes.size() + 2 + styleBytes.size() + tableSize;

        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bundle);
        headBytes.writeTo(d);
        d.writeShort(propCount);
        propBytes.writeTo(d);
        d.writeShort(styleCount);
        styleBytes.writeTo(d);
        d.writeShort(1);
        d.writeUTF(locale);
        d.writeShort(entries.size());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // ByteBuffer equality compares content, so a later entry with the same bytes reuses the
        // first one's offset and its payload is not written again.
        Map<ByteBuffer, Integer> offsets = new HashMap<>();
        for (Map.Entry<Short, Entry> me : entries.entrySet()) {
            Entry e = me.getValue();
            Integer at = offsets.get(ByteBuffer.wrap(e.data));
            if (at == null) {
                offsets.put(ByteBuffer.wrap(e.data), at = offset + data.size());
                data.write(e.data);
            }
            d.writeShort(me.getKey());
            d.writeByte(0);
            d.writeInt(at);
            d.writeByte(e.type);
            if (e.sizes.length > 0) d.writeInt(e.data.length);
            for (int size : e.sizes) d.writeShort(size);
        }
        // Confirms the predicted table size matched what was written, so every stored offset
        // points at its payload.
        if (d.size() != offset) throw new IOException("group table size " + d.size() + " != " + offset);
        data.writeTo(d);
        if (d.size() > MAX_BUNDLE) throw new IOException("0.res is over " + MAX_BUNDLE + " bytes");
        return bundle.toByteArray();
    }

    private Entry entry(int id, int type, byte[] data) throws IOException {
        Entry e = new Entry();
        e.type = type;
        e.data = data;
        // The new entry has already replaced the old one when this throws, but the throw ends the
        // run.
        if (entries.put((short) id, e) != null) throw new IOException("duplicate entry " + id);
        return e;
    }

    /** Writes "[ ... ]" as a count byte and the elements (or list items). */
    private void sequence(DataOutputStream out, boolean items) throws IOException {
        // The body is buffered because its count must be written first; the count is written with
        // writeByte, which keeps only its low eight bits.
        expect("[");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        int count = 0;
        while (!tokens.peek().equals("]")) {
            if (items) {
                // A list item is a short key followed by a text field.
                b.writeShort(num(tokens.pop()));
                field(b, "t");
            } else {
                element(b);
            }
            count++;
        }
        tokens.pop();
        out.writeByte(count);
        body.writeTo(out);
    }

    private void element(DataOutputStream out) throws IOException {
        String keyword = tokens.pop();
        // A macro's arity is its highest $digit: a body using $1 and $2 takes the next two tokens.
        // The body is pushed back in reverse with the arguments filled in, so it reads in order,
        // and the recursive call then parses it, which may expand another macro.
        List<String> body = macros.get(keyword);
        if (body != null) {
            int argc = 0;
            for (String t : body) {
                for (Matcher m = Pattern.compile("\\$(\\d)").matcher(t); m.find();)
                    argc = Math.max(argc, m.group(1).charAt(0) - '0');
            }
            String[] args = new String[argc];
            for (int i = 0; i < argc; i++) args[i] = tokens.pop();
            for (int i = body.size() - 1; i >= 0; i--) {
                String t = body.get(i);
                for (int a = 0; a < argc; a++) {
                    // A token that is exactly the placeholder takes the argument whole, keeping
                    // its quote marker; otherwise the argument is spliced into the text.
                    t = t.equals("$" + (a + 1)) ? args[a] : t.replace("$" + (a + 1), args[a]);
                }
                tokens.push(t);
            }
            element(out);
            return;
        }
        String signature = ELEMENTS.get(keyword);
        if (signature == null) throw new IOException("unknown element " + keyword);
        String[] codes = signature.split(" ");
        // The type code is hex, so "21" writes 0x21.
        out.writeByte(Integer.parseInt(codes[0], 16));
        for (int i = 1; i < codes.length; i++) field(out, codes[i]);
    }

    private void field(DataOutputStream out, String code) throws IOException {
        if (code.startsWith("=")) {
            // A code such as "=35" writes the constant byte 35 and consumes no token.
            out.writeByte(Integer.parseInt(code.substring(1)));
            return;
        }
        // "L" nests an element sequence, "I" a sequence of list items.
        if (code.equals("L") || code.equals("I")) {
            sequence(out, code.equals("I"));
            return;
        }
        String t = tokens.pop();
        switch (code) {
        case "b":
        case "s":
            out.writeByte(num(t));
            break;
        case "k":
            out.writeShort(num(t));
            break;
        case "z":
            out.writeBoolean(Boolean.parseBoolean(t));
            break;
        case "t": // a string entry, shared by equal texts
            // The field refers to a string entry by id, written as a 0 byte and a short; repeated
            // texts share one entry.
            Short id = textIds.get(t);
            if (id == null) {
                textIds.put(t, id = nextTextId++);
                entry(id, 0x01, utf(text(t)));
            }
            out.writeByte(0);
            out.writeShort(id);
            break;
        case "r":
            // "-" is written as the single byte 15; anything else as a 0 byte and a short id.
            if (t.equals("-")) {
                out.writeByte(15);
            } else {
                out.writeByte(0);
                out.writeShort(num(t));
            }
            break;
        case "p":
        case "e":
            // For "e" only, "auto" is written as byte 15; a trailing "%" sets the flag byte, so
            // "50%" writes 1 then 50.
            if (t.equals("auto") && code.equals("e")) {
                out.writeByte(15);
            } else {
                out.writeByte(t.endsWith("%") ? 1 : 0);
                out.writeShort(num(t.replace("%", "")));
            }
            break;
        case "f":
            int flags = 0;
            for (String part : t.split("\\|")) {
                int bit = "HVLRTB".indexOf(part);
                // H, V, L, R, T and B are bits 0 to 5, and other parts are read as numbers, so
                // "H|T" gives 1 | 16 = 17.
                flags |= bit >= 0 && part.length() == 1 ? 1 << bit : num(part);
            }
            out.writeByte(flags);
            break;
        case "n":
            // A presence flag, then the text only when the token is not "-".
            out.writeBoolean(!t.equals("-"));
            if (!t.equals("-")) out.writeUTF(text(t));
            break;
        default:
            throw new IOException("bad field code " + code);
        }
    }

    private void expect(String token) throws IOException {
        String t = tokens.pop();
        if (!t.equals(token)) throw new IOException("expected " + token + " but found " + t);
    }

    /** Splits the description into tokens; a quoted text keeps its opening quote as a marker. */
    private void tokenize(String text) {
        // Comment lines starting with "#" are blanked first. A token is then either a
        // double-quoted text, which may hold backslash escapes, or a run of non-space characters.
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)").matcher(
                text.replaceAll("(?m)^\\s*#.*$", ""));
        while (m.find()) {
            // Only \n is turned into a newline; any other escape keeps its backslash.
            tokens.add(m.group(1) != null ? "\"" + m.group(1).replace("\\n", "\n") : m.group(2));
        }
    }

    private static String text(String token) throws IOException {
        if (!token.startsWith("\"")) throw new IOException("text expected: " + token);
        return token.substring(1);
    }

    private static int num(String t) {
        // Accepts decimal, or hex with a "0x" prefix.
        return t.startsWith("0x") ? Integer.parseInt(t.substring(2), 16) : Integer.parseInt(t);
    }

    private static int colour(String t) {
        // Drops the first character and reads the rest as hex; "-" gives Integer.MIN_VALUE.
        return t.equals("-") ? Integer.MIN_VALUE : Integer.parseInt(t.substring(1), 16);
    }

    private static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // writeUTF puts a two-byte length before modified UTF-8, which is the form string entries
        // carry.
        new DataOutputStream(b).writeUTF(s);
        return b.toByteArray();
    }

    /** A blank placeholder: a flat-colour PNG. */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        // TYPE_INT_RGB keeps only the low 24 bits, so the "-" colour, Integer.MIN_VALUE, paints
        // black.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }
}
