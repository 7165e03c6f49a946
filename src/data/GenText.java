import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * Builds the text and rule data of the game from the readable sources next to this file:
 * strings.txt -> /str.bin and /about.bin, menus.txt -> /menu.bin, team.txt -> /Team.bin.
 * Run from the project root: java src/data/GenText.java
 */
public class GenText {
    static final String SRC = "src/data/", OUT = "src/main/resources/";

    public static void main(String[] args) throws Exception {
        new File(OUT).mkdirs();
        strings();
        menus();
        team();
    }

    static List<String> lines(String name) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(Paths.get(SRC + name))) {
            // Only empty lines and lines starting with '#' are dropped; a line of spaces is kept.
            if (!l.isEmpty() && !l.startsWith("#")) out.add(l);
        }
        return out;
    }

    static void write(String name, ByteArrayOutputStream b) throws IOException {
        Files.write(Paths.get(OUT + name), b.toByteArray());
        System.out.println(OUT + name + ": " + b.size() + " bytes");
    }

    // Line: "N text", "N..M text" ({n} = 1-based number in the range), "N @x,y,flags text"
    // (position record), or "about1 text" / "about2 text" (the two /about.bin lines).
    static void strings() throws IOException {
        TreeMap<Integer, String> text = new TreeMap<>();
        Map<Integer, int[]> rec = new HashMap<>();
        String[] about = {"", ""};
        for (String l : lines("strings.txt")) {
            String[] p = l.split(" ", 2);
            String t = p.length > 1 ? p[1] : "";
            if (p[0].startsWith("about")) {
                // "about1" fills index 0 and "about2" index 1; any other digit throws.
                about[p[0].charAt(5) - '1'] = t;
                continue;
            }
            int[] r = null;
            if (t.startsWith("@")) {
                String[] q = t.split(" ", 2);
                String[] v = q[0].substring(1).split(",");
                // Integer.decode also accepts flags in hex, such as 0x10.
                r = new int[] {Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.decode(v[2])};
                t = q.length > 1 ? q[1] : "";
            }
            // A single number splits into one part, so a = b. "10..12 Item {n}" gives 10 "Item 1",
            // 11 "Item 2", 12 "Item 3".
            String[] range = p[0].split("\\.\\.");
            int a = Integer.parseInt(range[0]), b = Integer.parseInt(range[range.length - 1]);
            for (int i = a; i <= b; i++) {
                String s = t.replace("{n}", String.valueOf(i - a + 1));
                check(i, s);
                if (text.put(i, s) != null) throw new IllegalStateException("string " + i + " twice");
                if (r != null) rec.put(i, r);
            }
        }
        // The table always has at least 616 entries, with unlisted indices empty; an empty file
        // throws at lastKey.
        int n = Math.max(616, text.lastKey() + 1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(n);
        for (int i = 0; i < n; i++) {
            // writeUTF limits each string to 65535 encoded bytes.
            d.writeUTF(text.getOrDefault(i, ""));
            int[] r = rec.get(i);
            d.writeByte(r == null ? 0 : 1);
            if (r != null) {
                // x and y share one int as 16-bit halves: x = 10, y = -2 gives 0x000AFFFE.
                d.writeInt(r[0] << 16 | r[1] & 0xFFFF);
                d.writeInt(r[2]);
            }
        }
        write("str.bin", b);
        b = new ByteArrayOutputStream();
        d = new DataOutputStream(b);
        // Layout: count 2, first line, a zero record flag, second line.
        d.writeShort(2);
        d.writeUTF(about[0]);
        d.writeByte(0);
        d.writeUTF(about[1]);
        write("about.bin", b);
    }

    // The text rules of the game's layout code: printable ASCII, '|' and '$' followed by a digit,
    // '~' never last.
    static void check(int i, String s) {
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            boolean bad = c < 32 || c > 126
                    || (c == '|' || c == '$') && (k + 1 == s.length() || !Character.isDigit(s.charAt(k + 1)))
                    || c == '~' && k + 1 == s.length();
            if (bad) throw new IllegalStateException("string " + i + ": bad char at " + k + ": " + s);
        }
    }

    // Line: "row c0 c1 c2 c3 c4 c5 c6" (missing columns are 0); the table has at least 96 rows.
    static void menus() throws IOException {
        TreeMap<Integer, byte[]> rows = new TreeMap<>();
        for (String l : lines("menus.txt")) {
            // Text after '#' is dropped; more than seven values after the row number throw.
            String[] p = l.split("#")[0].trim().split("\\s+");
            byte[] r = new byte[7];
            // Values are stored as bytes, so only their low 8 bits are kept.
            for (int c = 1; c < p.length; c++) r[c - 1] = (byte) Integer.parseInt(p[c]);
            // A repeated row number replaces the earlier row.
            rows.put(Integer.parseInt(p[0]), r);
        }
        int n = Math.max(96, rows.lastKey() + 1);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(n >> 8);
        b.write(n);
        // Row count u16 BE, then seven bytes per row; gaps become zero rows.
        for (int i = 0; i < n; i++) b.write(rows.getOrDefault(i, new byte[7]));
        write("menu.bin", b);
    }

    // Entry "N: v v ..." of signed 16-bit values; lines without "N:" continue the entry above,
    // '|' only separates fields for the reader. Entries not listed are empty.
    static void team() throws IOException {
        TreeMap<Integer, ByteArrayOutputStream> entries = new TreeMap<>();
        ByteArrayOutputStream cur = null;
        for (String l : lines("team.txt")) {
            l = l.split("#")[0];
            int colon = l.indexOf(':');
            if (colon >= 0) {
                // The first line must start an entry, or cur is null. A repeated number starts a
                // fresh entry that replaces the earlier one.
                entries.put(Integer.parseInt(l.substring(0, colon).trim()), cur = new ByteArrayOutputStream());
                l = l.substring(colon + 1);
            }
            for (String v : l.replace('|', ' ').trim().split("\\s+")) {
                if (v.isEmpty()) continue;
                int x = Integer.parseInt(v);
                // u16 BE: only the low 16 bits of each value survive.
                cur.write(x >> 8);
                cur.write(x);
            }
        }
        // Header: u16 BE count, then a u16 BE end offset for every index, empty ones included.
        // Entries 0 with two values and 2 with one give count 3 and ends 4, 4, 6.
        int n = entries.lastKey() + 1, end = 0;
        ByteArrayOutputStream b = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        b.write(n >> 8);
        b.write(n);
        for (int i = 0; i < n; i++) {
            ByteArrayOutputStream e = entries.get(i);
            if (e != null) data.write(e.toByteArray());
            end = data.size();
            if (end > 65535) throw new IllegalStateException("Team.bin too large");
            b.write(end >> 8);
            b.write(end);
        }
        data.writeTo(b);
        write("Team.bin", b);
    }
}
