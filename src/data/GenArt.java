import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the placeholder art, tile maps and sound banks into src/main/resources.
 * Run from the project root: java src/data/GenArt.java
 *
 * Everything is blank: sprite frames are transparent and sounds are silent. The sheets only hold as
 * many frames, composites, animations and palettes as the game indexes (shared/merge/data.md 1-4).
 * Composite c is one part showing frame min(c, F-1); animation a is one step showing composite
 * min(a, C-1).
 */
public class GenArt {
    static final String OUT = "src/main/resources";
    static final int PAD = 256; // composites/animations for sheets drawn by Actor, Unit and Cursor

    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        // remap pairs k -> 8+k for the ball sheet (entries 1 and 2 of /p06.bin)
        ByteArrayOutputStream ballRemap = new ByteArrayOutputStream();
        // Eight pairs of two u16 LE values give 32 bytes, the same size as each of the three remap
        // tables of /p07.bin.
        for (int k = 0; k < 8; k++) {
            le16(ballRemap, k);
            le16(ballRemap, 8 + k);
        }
        // Box values are written one byte each (low 8 bits), so each must lie in -128..127; -4 is
        // stored as 0xFC.
        int[] unitBox = {-4, -16, 8, 16};
        int[] smallBox = {-3, -3, 6, 6};
        // built sheets: frames, frame w/h, composites, animations, palettes, colours per palette, box
        write("/p06.bin", pack(built(20, 1, 1, PAD, PAD, 1, 16, smallBox), ballRemap.toByteArray(), ballRemap.toByteArray()));
        // player sheet: entry 0 is followed by the three 32-byte remap tables (all pairs 0 -> 0)
        write("/p07.bin", pack(built(223, 1, 1, PAD, PAD, 8, 16, unitBox), new byte[96]));
        write("/p08.bin", pack(built(80, 1, 1, 1, 1, 8, 16, smallBox)));
        write("/p09.bin", pack(built(80, 1, 1, 1, 1, 8, 16, smallBox)));
        write("/p10.bin", pack(built(92, 1, 1, 1, 1, 8, 16, smallBox)));
        write("/p11.bin", pack(built(92, 1, 1, 1, 1, 8, 16, smallBox)));
        write("/p12.bin", pack(built(23, 1, 1, 8, 8, 8, 16, smallBox)));
        write("/p13.bin", pack(built(5, 1, 1, 1, 1, 8, 16, smallBox)));
        write("/p14.bin", pack(built(5, 1, 1, 1, 1, 8, 16, smallBox)));
        write("/p15.bin", pack(built(13, 1, 1, 1, 1, 8, 16, smallBox)));
        write("/p19.bin", pack(built(8, 8, 8, 8, 8, 1, 16, smallBox)));
        write("/p29.bin", pack(built(8, 1, 1, PAD, PAD, 1, 16, unitBox)));
        write("/p31.bin", pack(built(60, 8, 8, 8, 8, 1, 16, smallBox)));
        write("/p32.bin", pack(built(3, 8, 8, 3, 1, 7, 16, smallBox)));
        write("/p33.bin", pack(built(1, 8, 8, 1, 10, 1, 16, smallBox)));
        write("/p34.bin", pack(built(8, 1, 1, PAD, PAD, 3, 16, smallBox)));
        write("/p35.bin", pack(built(8, 1, 1, PAD, PAD, 3, 16, smallBox)));
        write("/p37.bin", pack(built(8, 1, 1, PAD, PAD, 3, 16, smallBox)));
        write("/IGP.bin", pack(built(16, 8, 16, 16, 1, 1, 16, smallBox)));
        // shared sheets: frames are regions of one 8x8 transparent PNG per palette (entry 1)
        write("/p17.bin", pack(shared(8, 8, 8, PAD, PAD, smallBox), blankPng(1)));
        write("/p20.bin", pack(shared(8, 8, 8, PAD, PAD, smallBox), blankPng(1)));
        write("/p27.bin", pack(shared(8, 8, 8, PAD, PAD, unitBox), blankPng(1)));
        write("/p36.bin", pack(shared(8, 8, 8, PAD, PAD, smallBox), blankPng(1)));
        write("/p38.bin", pack(shared(8, 8, 8, PAD, PAD, smallBox), blankPng(1)));
        // fonts: glyph composites 0..122 (+1 for the font-1 cursor), each a 5x8 cell, so text advances
        write("/p18.bin", pack(shared(1, 5, 8, 124, 1, smallBox), blankPng(3)));
        write("/p28.bin", pack(shared(1, 5, 8, 124, 1, smallBox), blankPng(1)));
        write("/p30.bin", pack(shared(1, 5, 8, 124, 1, smallBox), blankPng(3)));

        // tilesets: background 4 tiles (grass, dark grass, half-way line, touch line), foreground
        // 1 transparent tile; 3 palettes (weather); files padded to the length the loader reads
        int[] sizes = {5427, 5826, 4908, 11882, 6264, 12625};
        // One 32x8 strip of four 8x8 tiles side by side, one colour index per byte; the tile
        // number is x >> 3.
        byte[] tiles = new byte[32 * 8];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 32; x++) {
                int t = x >> 3, px = x & 7;
                // Tile 1 is all colour 1. Tile 2 has colour 2 in columns 3-4 (a vertical line),
                // and tile 3 has it in rows 3-4 (a horizontal line). Everything else is colour 0;
                // the ternaries nest right to left.
                tiles[y * 32 + x] = (byte) (t == 1 ? 1 : (t == 2 && (px == 3 || px == 4)) || (t == 3 && (y == 3 || y == 4)) ? 2 : 0);
            }
        }
        // One palette per weather, with four colours to match the 2-bit tiles; colour 3 is never
        // used by the strip.
        int[][] grass = {{0x3C9A3C, 0x2E862E, 0xFFFFFF, 0}, {0x4A8A4A, 0x3C7A3C, 0xE0E0E0, 0}, {0x2A6A2A, 0x205A20, 0xC8C8C8, 0}};
        int[][] clear = {{0, 0}, {0, 0}, {0, 0}};
        for (int c = 0; c < 3; c++) {
            // Files t47..t52 alternate background and foreground: for c = 0, t47 is padded to 5427
            // bytes and t48 to 5826. padTo throws if a PNG grows past its length.
            write("/t" + (47 + 2 * c) + ".bin", padTo(packedPng(32, 8, 2, tiles, grass, false), sizes[2 * c]));
            write("/t" + (48 + 2 * c) + ".bin", padTo(packedPng(8, 8, 1, new byte[64], clear, true), sizes[2 * c + 1]));
            write("/map" + c + ".bin", pack(tileMap(55, 27)));
        }

        // plain PNGs: title logos, title screen, "more games" pictures and the operator logo
        write("/logo.png", png(128, 36, 0x1E3C78));
        write("/logo0.png", png(128, 36, 0x000000));
        write("/splash.png", png(128, 149, 0x1E5A1E));
        for (int i = 0; i < 3; i++) {
            write("/s" + i + ".png", png(64, 32, 0x404040));
        }
        write("/orange.png", png(64, 32, 0xFF7F00));

        // sound banks: /s_m.bin entries 0..2 MIDI; /s_g.bin entry 0 MIDI, 1..8 WAV (slots 4..11), 9..12 MIDI
        byte[] midi = hex("4d546864000000060000000100604d54726b0000000400ff2f00");
        byte[] wav = wav(8);
        write("/s_m.bin", pack(midi, midi, midi));
        // Thirteen entries; the eight WAV entries share one array, so pack writes the same bytes
        // eight times.
        write("/s_g.bin", pack(midi, wav, wav, wav, wav, wav, wav, wav, wav, midi, midi, midi, midi));
    }

    /** Built sheet (flags 0x00010100): tables, then P*K zero colours, format 0 and F empty frames. */
    static byte[] built(int f, int w, int h, int c, int g, int p, int k, int[] box) {
        // Flags 0x00010100 leave bit 1 clear, so the frames carry only width and height.
        ByteArrayOutputStream o = tables(0x00010100, f, w, h, c, g, box);
        le16(o, 0);
        // Palette count and colours per palette are one byte each, so neither may exceed 255.
        o.write(p);
        o.write(k);
        // Zeros for p*k colours of 2 bytes, the 2-byte format and 2 bytes per frame; for /p07.bin
        // that is 8*16*2 + 2 + 223*2 = 704 bytes.
        o.write(new byte[p * k * 2 + 2 + f * 2], 0, p * k * 2 + 2 + f * 2);
        return o.toByteArray();
    }

    /** Shared sheet (flags 0x00010103): frames are (0,0,w,h) regions; parsing stops after the tables. */
    static byte[] shared(int f, int w, int h, int c, int g, int[] box) {
        return tables(0x00010103, f, w, h, c, g, box).toByteArray();
    }

    /**
     * Writes header, frames, placements, composites, boxes, steps and animations in this order.
     * Counts are u16 LE; f and c must be at least 1, or min(i, f - 1) and min(i, c - 1) give -1.
     */
    static ByteArrayOutputStream tables(int flags, int f, int w, int h, int c, int g, int[] box) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le16(o, 0);
        le16(o, flags);
        le16(o, flags >>> 16);
        le16(o, f);
        for (int i = 0; i < f; i++) {
            // Bit 1 of the flags marks a shared sheet, whose frames also carry a 0,0 origin before
            // the size.
            if ((flags & 2) != 0) {
                o.write(0);
                o.write(0);
            }
            // Frame width and height are single bytes.
            o.write(w);
            o.write(h);
        }
        le16(o, c); // placements: one per composite
        for (int i = 0; i < c; i++) {
            // The index keeps bits 0-7 in the first byte and bits 8-9 in the top two bits of the
            // fourth, so at most 1023; frame 300 writes 44, 0, 0, 64.
            int fr = Math.min(i, f - 1);
            o.write(fr & 0xFF);
            o.write(0);
            o.write(0);
            o.write((fr >> 8) << 6);
        }
        le16(o, c); // composites
        for (int i = 0; i < c; i++) {
            // Each composite has one part, starting at placement i.
            o.write(1);
            o.write(0);
            le16(o, i);
        }
        // One four-byte box per composite, in composite order.
        for (int i = 0; i < c; i++) {
            for (int j = 0; j < 4; j++) {
                o.write(box[j]);
            }
        }
        le16(o, g); // steps: one per animation, shown for 1 tick
        for (int i = 0; i < g; i++) {
            // Split like the frame index above, so at most 1023 composites can be named.
            int cm = Math.min(i, c - 1);
            o.write(cm & 0xFF);
            o.write(1);
            o.write(0);
            o.write(0);
            o.write((cm >> 8) << 6);
        }
        le16(o, g); // animations
        for (int i = 0; i < g; i++) {
            // Each animation is one step, starting at step i.
            o.write(1);
            o.write(0);
            le16(o, i);
        }
        return o;
    }

    /** Packed file: u16 BE count, u16 BE end offsets, data. */
    static byte[] pack(byte[]... entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        be16(o, entries.length);
        // Offsets are running ends from the start of the data: entries of 10 and 20 bytes give 00
        // 02, 00 0A, 00 1E.
        int end = 0;
        for (byte[] e : entries) {
            end += e.length;
            be16(o, end);
        }
        // be16 keeps only 16 bits, so a larger end would wrap; the check throws before anything is
        // returned.
        if (end > 0xFFFF) {
            throw new IllegalStateException("packed data over 64 KB");
        }
        for (byte[] e : entries) {
            o.write(e, 0, e.length);
        }
        return o.toByteArray();
    }

    /** Tile map W x H of background tiles: stripes, touch lines, goal lines and the half-way line. */
    static byte[] tileMap(int w, int h) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Width and height as u16 BE, then two bytes per cell: 0 and the tile number.
        be16(o, w);
        be16(o, h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                boolean inside = col >= 1 && col <= w - 2 && row >= 1 && row <= h - 2;
                // Stripes alternate tiles 0 and 1 every five columns.
                int t = (col / 5) & 1;
                // Vertical lines are tested first, so the inner corners get tile 2; the outer
                // border keeps its stripe. For w = 55 the lines sit in columns 1, 27 and 53.
                if (inside && (col == 1 || col == w - 2 || col == w / 2)) {
                    t = 2;
                } else if (inside && (row == 1 || row == h - 2)) {
                    t = 3;
                }
                o.write(0);
                o.write(t);
            }
        }
        return o.toByteArray();
    }

    static byte[] blankPng(int palettes) {
        // Each palette holds two black colours with colour 0 transparent; every pixel uses index
        // 0.
        int[][] pal = new int[palettes][2];
        return packedPng(8, 8, 1, new byte[64], pal, true);
    }

    /**
     * Packed PNG with palettes (createImage): u16 LE header, tail and palette-chunk lengths, then
     * signature+IHDR, IDAT+IEND, u16 palette count, and per palette a PLTE chunk and a tRNS chunk.
     * With clearZero colour 0 is transparent, otherwise every colour is opaque.
     */
    static byte[] packedPng(int w, int h, int bits, byte[] idx, int[][] pals, boolean clearZero) {
        byte[] head = concat(hex("89504e470d0a1a0a"), ihdr(w, h, bits));
        byte[] tail = concat(chunk("IDAT", deflate(scanlines(w, h, bits, idx))), chunk("IEND", new byte[0]));
        byte[][] p = new byte[pals.length][];
        for (int i = 0; i < pals.length; i++) {
            // tRNS carries one alpha per palette colour.
            byte[] alpha = new byte[pals[i].length];
            for (int j = 0; j < alpha.length; j++) {
                alpha[j] = (byte) (clearZero && j == 0 ? 0 : 255);
            }
            p[i] = concat(chunk("PLTE", rgb(pals[i])), chunk("tRNS", alpha));
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le16(o, head.length);
        le16(o, tail.length);
        // Only the first palette's chunk length is stored, so every palette must have as many
        // colours as the first; an empty pals throws here.
        le16(o, p[0].length);
        o.write(head, 0, head.length);
        o.write(tail, 0, tail.length);
        le16(o, pals.length);
        for (byte[] q : p) {
            o.write(q, 0, q.length);
        }
        return o.toByteArray();
    }

    /** Plain one-colour PNG. */
    static byte[] png(int w, int h, int colour) {
        // Without a tRNS chunk the image is opaque; both palette entries are the colour and every
        // pixel is index 0.
        return concat(hex("89504e470d0a1a0a"), ihdr(w, h, 1), chunk("PLTE", rgb(new int[]{colour, colour})),
                chunk("IDAT", deflate(scanlines(w, h, 1, new byte[w * h]))), chunk("IEND", new byte[0]));
    }

    static byte[] ihdr(int w, int h, int bits) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Width and height are 32-bit BE fields built from two u16 halves.
        be16(o, w >>> 16);
        be16(o, w);
        be16(o, h >>> 16);
        be16(o, h);
        o.write(bits);
        o.write(3); // indexed colour
        // Compression, filter and interlace methods, all 0.
        o.write(new byte[3], 0, 3);
        return chunk("IHDR", o.toByteArray());
    }

    static byte[] scanlines(int w, int h, int bits, byte[] idx) {
        // Bytes per row: w = 32 at 2 bits gives 8, so 8 rows take 8 * 9 = 72 bytes with their
        // filter bytes.
        int stride = (w * bits + 7) / 8;
        // Each row starts with a zero filter byte (no filter).
        byte[] raw = new byte[h * (stride + 1)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int bit = x * bits;
                // Pixels fill each byte from the high bits down; at 2 bits, x = 1 shifts by 4.
                // Indices must be below 2^bits or they spill into the next pixel.
                raw[y * (stride + 1) + 1 + bit / 8] |= idx[y * w + x] << (8 - bits - bit % 8);
            }
        }
        return raw;
    }

    static byte[] rgb(int[] colours) {
        byte[] b = new byte[colours.length * 3];
        for (int i = 0; i < colours.length; i++) {
            b[3 * i] = (byte) (colours[i] >> 16);
            b[3 * i + 1] = (byte) (colours[i] >> 8);
            b[3 * i + 2] = (byte) colours[i];
        }
        return b;
    }

    static byte[] chunk(String type, byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The u32 BE length counts only the data; the CRC covers type and data, as PNG requires.
        be16(o, data.length >>> 16);
        be16(o, data.length);
        byte[] td = concat(type.getBytes(), data);
        o.write(td, 0, td.length);
        CRC32 crc = new CRC32();
        crc.update(td);
        be16(o, (int) (crc.getValue() >>> 16));
        be16(o, (int) crc.getValue());
        return o.toByteArray();
    }

    static byte[] deflate(byte[] raw) {
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        // A single deflate call collects the stream into room for the input plus 64 bytes.
        byte[] buf = new byte[raw.length + 64];
        int n = d.deflate(buf);
        d.end();
        byte[] out = new byte[n];
        System.arraycopy(buf, 0, out, 0, n);
        return out;
    }

    /** Silent PCM WAV: mono, 8000 Hz, 8 bit, n samples of 0x80. */
    static byte[] wav(int n) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write("RIFF".getBytes(), 0, 4);
        // The RIFF size counts the bytes after this field: "WAVE" 4, the fmt chunk 24, the data
        // header 8, plus n.
        le32(o, 36 + n);
        o.write("WAVEfmt ".getBytes(), 0, 8);
        le32(o, 16);
        // PCM format 1, one channel.
        le16(o, 1);
        le16(o, 1);
        le32(o, 8000);
        // Byte rate = 8000 Hz * 1 channel * 1 byte; then block align 1 and 8 bits per sample.
        le32(o, 8000);
        le16(o, 1);
        le16(o, 8);
        o.write("data".getBytes(), 0, 4);
        le32(o, n);
        for (int i = 0; i < n; i++) {
            // 8-bit PCM is unsigned, so 0x80 is the silent midpoint.
            o.write(0x80);
        }
        return o.toByteArray();
    }

    static byte[] padTo(byte[] b, int n) {
        if (b.length > n) {
            throw new IllegalStateException("tileset over " + n + " bytes");
        }
        // The tail past b stays zero.
        byte[] r = new byte[n];
        System.arraycopy(b, 0, r, 0, b.length);
        return r;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }

    static byte[] hex(String s) {
        // Two hex digits per byte; an odd trailing digit is ignored.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static void le16(ByteArrayOutputStream o, int v) {
        // Only the low 16 bits are written.
        o.write(v & 0xFF);
        o.write((v >> 8) & 0xFF);
    }

    static void le32(ByteArrayOutputStream o, int v) {
        le16(o, v);
        le16(o, v >>> 16);
    }

    static void be16(ByteArrayOutputStream o, int v) {
        o.write((v >> 8) & 0xFF);
        o.write(v & 0xFF);
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(OUT + name);
        f.write(data);
        f.close();
    }
}
