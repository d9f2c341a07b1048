/*
 * Generates every resource file the game reads and writes them into src/main/resources. Images are
 * built as PNG pieces: each group gets one shared IHDR, PLTE and tRNS chunk, plus one IDAT chunk
 * per image, and each image is filled with its own palette index so it shows a single colour. The
 * packed files are built by flattening single entries and group lists into a 20-byte-per-entry
 * index followed by the data, then padding to a fixed length. Maps are raw tile bytes, and the
 * string table is plain ASCII text. main must create the output directory before any write.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every file the game opens into src/main/resources: the packed .resource files (blank
 * placeholder art, one flat colour per image), the four maps, the string table, the logo and four
 * MIDI tunes with no notes. Run from the project's root: java tools/MakeResources.java
 */
public class MakeResources {
    static final File OUT = new File("src/main/resources");
    /**
     * Tile numbers shared by tiles(), which colours them, and the map builders, which lay them
     * out; WALL is 10, so it blocks under the 9-and-up rule.
     */
    static final int WALL = 10, GRASS = 0, WATER = 8, FIELD = 19, HOLE = 18, WATER_LINE = 27;

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        // The number after each file name is the exact length the file is padded to; packed throws
        // if the entries need more. Entries enter the index in argument order.
        packed("font.resource", 2958, group("font", 45, 8, 8, 0xf0f0f0));
        packed("menu.resource", 10122, group("menu", 10, 176, 22, 0x1c5a8c));
        packed("gfx.resource", 19098, group("pointers", 4, 8, 8, 0xffd040), tiles(), group("exitsign", 1, 22, 22, 0xa06020),
                group("fishgear", 8, 12, 12, 0xe0e0e0), group("hammer", 2, 22, 22, 0x806040), group("hole", 1, 22, 22, 0x302010),
                group("enemys", 21, 22, 22, 0xc03030), group("spear", 1, 6, 12, 0x909090), group("player", 15, 22, 22, 0xf0c080),
                group("friends", 5, 22, 22, 0xd080d0), group("farmgear", 4, 22, 22, 0x60a0ff), group("staticons", 13, 10, 10, 0xff4060),
                group("emoticons", 4, 12, 12, 0xffff00), group("finger", 1, 10, 10, 0xffffff), group("orb", 1, 10, 10, 0x40ffff));
        // Map entries are raw tile bytes rather than PNG chunks, and each name must fit the
        // 16-byte name field.
        packed("maps.resource", 1372, entry("watermap.m3", waterMap()), entry("whack.m3", whackMap()),
                entry("throw.m3", throwMap()), entry("world.m3", worldMap()));
        packed("intro.resource", 5436, group("inbg", 9, 176, 22, 0x4080c0), group("intiles", 7, 22, 22, 0x2060a0),
                group("inrings", 3, 16, 16, 0xc0e0ff));
        packed("endtro.resource", 5239, group("endbg", 6, 176, 22, 0x204060));
        // A one-colour palette with index 0 makes the whole logo a single flat colour.
        write("logo.png", png(120, 60, new int[]{0x3a7f5b}, 0));
        for (String tune : new String[]{"title", "map", "fight", "native"}) {
            // A standard MIDI file: MThd with length 6, format 0, one track and 96 ticks per
            // quarter note, then an MTrk of length 4 holding only delta 0 and the end-of-track
            // event FF 2F 00.
            write(tune + ".mid", new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0});
        }
        write("stringtable_en.txt", strings());
    }

    // ---- packed .resource files ----

    static byte[][] entry(String name, byte[] data) {
        // An entry is a pair: [0] is the ASCII name and [1] is the data. packed, group and png all
        // rely on this shape.
        return new byte[][]{name.getBytes(StandardCharsets.US_ASCII), data};
    }

    /** Index length (4 bytes LE), 20-byte entries (16-byte name, 2-byte size, 2-byte offset), data. */
    static void packed(String file, int size, Object... parts) throws IOException {
        List<byte[][]> entries = new ArrayList<>();
        // Each part is either one entry (byte[][]) or a list returned by group; any other type
        // fails the cast in the else branch.
        for (Object part : parts) {
            if (part instanceof byte[][]) {
                entries.add((byte[][]) part);
            } else {
                for (byte[][] e : (List<byte[][]>) part) {
                    entries.add(e);
                }
            }
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[][] e : entries) {
            // The name must fit its 16-byte field, and the data is capped at 1992 bytes per entry.
            if (e[0].length > 16 || e[1].length > 1992) {
                throw new IllegalStateException(file + ": entry too large " + new String(e[0]));
            }
            index.write(e[0]);
            // Shorter names are padded with zero bytes up to 16.
            index.write(new byte[16 - e[0].length]);
            le16(index, e[1].length);
            // Offsets count from the start of the data section, not from the file start. For
            // example, if the first entry has 30 bytes, it gets offset 0 and the second gets
            // offset 30.
            le16(index, data.size());
            data.write(e[1]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = index.size();
        // The length is in bytes, 20 per entry, written little-endian. For example, three entries
        // give 60, written as 60, 0, 0, 0.
        out.write(new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        index.writeTo(out);
        data.writeTo(out);
        // This check must run before padding, because size - out.size() would otherwise be
        // negative and the array allocation would throw.
        if (out.size() > size) {
            throw new IllegalStateException(file + " is " + out.size() + " bytes, more than " + size);
        }
        // The loader reads exactly size bytes, so the file is padded to that length.
        out.write(new byte[size - out.size()]);
        write(file, out.toByteArray());
    }

    /**
     * Rejecting values over 0xffff means an entry whose offset lies past 64 KiB of data fails
     * loudly instead of wrapping around.
     */
    static void le16(ByteArrayOutputStream out, int v) {
        if (v > 0xffff) {
            throw new IllegalStateException("offset past 64 KiB");
        }
        out.write(v & 255);
        out.write(v >> 8 & 255);
    }

    /** An image group: p.ihdr, p.plte, p.trns, then p_0 .. p_(count-1), one flat colour each. */
    static List<byte[][]> group(String prefix, int count, int w, int h, int base) {
        int[] palette = new int[count];
        for (int i = 0; i < count; i++) {
            // One palette colour per image, spread by shade from darker to lighter around base.
            palette[i] = shade(base, i, count);
        }
        return group(prefix, w, h, palette);
    }

    static List<byte[][]> group(String prefix, int w, int h, int[] palette) {
        List<byte[][]> list = new ArrayList<>();
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        be32(ihdr, w);
        be32(ihdr, h);
        // Bit depth 8, colour type 3 (palette-indexed), and zero for compression, filter and
        // interlace, as PNG defines them.
        ihdr.write(new byte[]{8, 3, 0, 0, 0}, 0, 5);
        // Each piece is stored as a complete chunk with length, type and CRC, so png can
        // concatenate the pieces directly.
        list.add(entry(prefix + ".ihdr", chunk("IHDR", ihdr.toByteArray())));
        byte[] plte = new byte[palette.length * 3];
        byte[] trns = new byte[palette.length];
        for (int i = 0; i < palette.length; i++) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
            // An alpha of 255 for every palette entry makes all colours fully opaque.
            trns[i] = (byte) 255;
        }
        list.add(entry(prefix + ".plte", chunk("PLTE", plte)));
        list.add(entry(prefix + ".trns", chunk("tRNS", trns)));
        for (int i = 0; i < palette.length; i++) {
            // Image i uses pixel value i, so it shows palette[i]; all images in the group share
            // the one IHDR, PLTE and tRNS.
            list.add(entry(prefix + "_" + i, chunk("IDAT", pixels(w, h, i))));
        }
        return list;
    }

    /** Tiles 0-8 walkable (8 water), 9 and up block; 19-26 field, 18 hole, 27 water line, 31-35 house. */
    static List<byte[][]> tiles() {
        int[] c = new int[36];
        for (int i = 0; i < 36; i++) {
            // Every tile first gets a default shade, and the loops and assignments below override
            // specific tile numbers.
            c[i] = shade(0x708050, i, 36);
        }
        c[GRASS] = 0x48a040;
        c[1] = 0xc8b078;
        c[2] = 0xe8d8a0;
        c[4] = 0xb09868;
        c[7] = 0xd8c890;
        c[WATER] = 0x3070d0;
        c[9] = 0x505050;
        c[WALL] = 0x206020;
        c[13] = 0x604030;
        c[HOLE] = 0x302010;
        for (int i = 19; i <= 26; i++) {
            c[i] = shade(0x8a5a2a, i - 19, 8);
        }
        c[WATER_LINE] = 0x80b0f0;
        for (int i = 31; i <= 35; i++) {
            c[i] = shade(0xa07040, i - 31, 5);
        }
        return group("tiles", 22, 22, c);
    }

    static int shade(int base, int i, int count) {
        // Red and green move by k and blue by -k/2, each clamped to 0..255. For example, with
        // count 5: i 0 gives k = -80, i 2 gives 0, and i 4 gives 80. A count of 1 or less gives k
        // = 0, which avoids dividing by zero.
        int k = count <= 1 ? 0 : i * 160 / (count - 1) - 80;
        int r = clamp((base >> 16 & 255) + k), g = clamp((base >> 8 & 255) + k), b = clamp((base & 255) - k / 2);
        return r << 16 | g << 8 | b;
    }

    static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    // ---- PNG ----

    static byte[] pixels(int w, int h, int index) {
        // Each row is w pixels plus one leading filter byte, which stays 0 (no filter) because new
        // arrays are zeroed.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                raw[y * (w + 1) + 1 + x] = (byte) index;
            }
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        // One deflate call writes the stream into buf, and only the n bytes it produced are copied
        // out.
        int n = deflater.deflate(buf);
        byte[] out = new byte[n];
        System.arraycopy(buf, 0, out, 0, n);
        return out;
    }

    static byte[] chunk(String type, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Chunk layout is a 4-byte big-endian length, the 4-byte type, the data, then a CRC32
        // computed over type and data.
        be32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // getValue returns a long; the int cast keeps its low 32 bits, which is all the CRC uses.
        be32(out, (int) crc.getValue());
        return out.toByteArray();
    }

    static byte[] png(int w, int h, int[] palette, int index) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed 8-byte PNG signature.
        out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10}, 0, 8);
        for (byte[][] e : group("logo", w, h, palette)) {
            // A standalone PNG is written as signature, IHDR, PLTE and IDAT, then IEND; the tRNS
            // chunk from group is left out.
            if (!new String(e[0]).endsWith(".trns")) {
                out.write(e[1], 0, e[1].length);
            }
        }
        byte[] end = chunk("IEND", new byte[0]);
        out.write(end, 0, end.length);
        return out.toByteArray();
    }

    static void be32(ByteArrayOutputStream out, int v) {
        // write keeps only the low 8 bits, so the most significant byte needs no mask.
        out.write(v >>> 24);
        out.write(v >>> 16 & 255);
        out.write(v >>> 8 & 255);
        out.write(v & 255);
    }

    // ---- maps: one tile number a byte, row by row ----

    /** Row 0 is the shore with the menu cells (2,0) and (5,0); water below, where the fish sit. */
    static byte[] waterMap() {
        // Fills 8 x 7 = 56 bytes; indices 0..7 form row 0.
        byte[] m = fill(8, 7, WATER);
        for (int x = 0; x < 8; x++) {
            m[x] = 2;
        }
        m[2] = 7;
        m[5] = 7;
        return m;
    }

    /**
     * Nine holes in a 3 x 3 block, matching keys 1-9 in row order. Every other row, since a mole
     * is drawn with the ground cell below its hole.
     */
    static byte[] whackMap() {
        byte[] m = fill(8, 7, GRASS);
        // Rows 1, 3 and 5 at columns 3..5 give the nine holes; the index is y * 8 + x, so the
        // middle hole, y 3 and x 4, is byte 28.
        for (int y = 1; y <= 5; y += 2) {
            for (int x = 3; x <= 5; x++) {
                m[y * 8 + x] = HOLE;
            }
        }
        return m;
    }

    /** Sky in rows 0-1, the water line in row 2, water below where the ship moves. */
    static byte[] throwMap() {
        byte[] m = fill(8, 7, WATER);
        // With rows 8 cells wide, indices 0..15 are rows 0 and 1, and indices 16..23 are row 2.
        for (int x = 0; x < 16; x++) {
            m[x] = 2;
        }
        for (int x = 16; x < 24; x++) {
            m[x] = WATER_LINE;
        }
        return m;
    }

    /**
     * 5 x 4 screens of 8 x 7 cells. Each screen is walled on its edges, with doors (three cells on
     * both sides of an edge) to its neighbours. The tutorial closes some doors and passages.
     */
    static byte[] worldMap() {
        // 40 x 28 cells hold 5 screens across of 8 cells and 4 down of 7 cells.
        byte[] m = fill(40, 28, GRASS);
        for (int sy = 0; sy < 4; sy++) {
            for (int sx = 0; sx < 5; sx++) {
                // Door cells open only toward an existing neighbour, so the outer border stays
                // solid. For example, screen (1,0) has ox 8: its left edge opens at (8,3..5), and
                // screen (0,0) opens its right edge at (7,3..5), giving three open cells on each
                // side.
                int ox = sx * 8, oy = sy * 7;
                for (int x = 0; x < 8; x++) {
                    set(m, ox + x, oy, sy > 0 && x >= 4 && x <= 6 ? GRASS : WALL);
                    set(m, ox + x, oy + 6, sy < 3 && x >= 4 && x <= 6 ? GRASS : WALL);
                }
                for (int y = 0; y < 7; y++) {
                    set(m, ox, oy + y, sx > 0 && y >= 3 && y <= 5 ? GRASS : WALL);
                    set(m, ox + 7, oy + y, sx < 4 && y >= 3 && y <= 5 ? GRASS : WALL);
                }
            }
        }
        // Home screen 0,0: the 5 x 5 field at cells 1..5, the exit button cell (6,3).
        for (int y = 1; y <= 5; y++) {
            for (int x = 1; x <= 5; x++) {
                set(m, x, y, FIELD);
            }
        }
        set(m, 6, 3, 3);
        // Screen 0,21: water in column 1 behind a wall with a gate at (2,24).
        for (int y = 22; y <= 26; y++) {
            set(m, 1, y, WATER);
            set(m, 2, y, y == 24 ? 4 : WALL);
        }
        // Screen 24,21: water in column 30 behind a wall with a gate at (29,24); no door east, and
        // the door north narrowed to column 28.
        for (int y = 22; y <= 26; y++) {
            set(m, 30, y, WATER);
            set(m, 29, y, y == 24 ? 4 : WALL);
            set(m, 31, y, WALL);
            set(m, 32, y, WALL);
        }
        // Row 20 is the bottom edge of screen row 2 (oy 14 + 6), and row 21 is the top edge of
        // screen row 3. With ox 24 that door spans columns 28..30, so walling 29 and 30 leaves
        // only column 28 open.
        for (int x = 29; x <= 30; x++) {
            set(m, x, 20, WALL);
            set(m, x, 21, WALL);
        }
        return m;
    }

    static byte[] fill(int w, int h, int tile) {
        byte[] m = new byte[w * h];
        java.util.Arrays.fill(m, (byte) tile);
        return m;
    }

    static void set(byte[] m, int x, int y, int tile) {
        // The width 40 is fixed here, so set only indexes correctly into the world map.
        m[y * 40 + x] = (byte) tile;
    }

    // ---- the string table: $key CR LF count CR LF lines, each ended by CR LF ----

    static byte[] strings() {
        String[][] t = {
            {"mainmenu", "NEW GAME", "CONTINUE", "MUSIC", "HELP", "ABOUT", "EXIT", " ON", " OFF"},
            {"ingame_menu", "MENU", "MUSIC", "SAVE", "CONTINUE", "HELP", "QUIT", "OFF", "ON"},
            {"anykey", "PRESS ANY KEY"},
            {"rms", "SAVING...", "LOADING..."},
            {"gameover", "GAME OVER", "TRY AGAIN", "QUIT"},
            {"endtro", "THE END", "THANKS FOR PLAYING!"},
            {"about", "SHIPWRECKED", "A GAME FOR PHONES", "ART AND MUSIC ARE", "PLACEHOLDERS", "PRESS ANY KEY"},
            // wrapText resumes every line of a topic at the same offset, so a topic that fills
            // more than one page is a single line.
            {"help_world", "WALK WITH THE ARROWS. AT THE EDGE OF THE SCREEN YOU REACH THE NEXT ONE."
                + " PICK UP ORBS, BAIT, SEEDS AND HEARTS. THE TOP BAR SHOWS YOUR LIFE, THE DAYS AND HOW FAR THE HOUSE HAS COME."
                + " FEED YOUR FRIENDS TO BUILD THE HOUSE BEFORE DAY 12. FACE A FRIEND AND PRESS FIRE TO FEED THEM."
                + " FRIENDS GET HUNGRY AS TIME PASSES, AND A DAY LASTS TWO AND A HALF MINUTES."
                + " THE RIGHT SOFT KEY OPENS THE MENU, WHERE YOU CAN SAVE."
                + " ORBS ARE THROWN IN THE RESCUE BATTLE. BAIT IS FOR FISHING AND SEEDS ARE FOR THE FARM."
                + " WHEN YOUR LIFE RUNS OUT, THE GAME IS OVER."},
            {"help_fight", "TOUCH AN ENEMY TO FIGHT. KEYS 1 TO 9 HIT THE HOLES. A MISS OR A MOLE THAT GETS AWAY COSTS LIFE."},
            {"help_fish", "PRESS FIRE ON WATER TO FISH. FIRE SETS THE AIM AND THE POWER. STRIKE WHEN A FISH BITES, THEN REEL IT IN. EACH CAST COSTS A BAIT."},
            {"help_farm", "PRESS FIRE AT THE FARM TO OPEN THE FIELD. PLANT SEEDS, WATER THEM AND HARVEST RIPE CROPS FOR FOOD."},
            {"help_kidnap", "A FRIEND MAY BE TAKEN AWAY. FIND THEM AND THROW ORBS AT THE ENEMIES TO BRING EVERYONE HOME."},
            {"intro", "A STORM WRECKED YOUR SHIP.", "YOU AND YOUR FRIENDS ARE STRANDED ON AN ISLAND.",
                "FEED YOUR FRIENDS AND BUILD A HOUSE BEFORE DAY 12!"},
            {"dry_warning", "YOUR FIELD NEEDS CARE!"},
            {"friend_warning", "A FRIEND IS MISSING!"},
            {"tutorial_food1", "YOUR FRIENDS ARE HUNGRY. GO NORTH AND LOOK FOR FOOD."},
            {"tutorial_fight1", "A FIGHT! HIT THE MOLES WITH KEYS 1 TO 9."},
            {"tutorial_fight2", "WELL DONE! GET 3 BAIT AND 3 SEEDS FROM ENEMIES."},
            {"tutorial_gofarm", "THE PATH IS OPEN. GO TO THE FARM IN THE NORTH WEST."},
            {"tutorial_startfarm", "PRESS FIRE TO OPEN THE FIELD AND PLANT A SEED."},
            {"tutorial_gofish", "NEW PATHS ARE OPEN. FIND WATER IN THE SOUTH."},
            {"tutorial_startfish", "PRESS FIRE ON THE WATER TO FISH."},
            {"tutorial_howtofish", "AIM, SET THE POWER, WAIT FOR A BITE, THEN REEL."},
            {"tutorial_backtofarm", "GO BACK TO THE FARM AND LOOK AFTER YOUR CROPS."},
            {"tutorial_checkfriends", "NOW GO BACK AND SEE YOUR FRIENDS."},
            {"tutorial_kidnapped", "A FRIEND WAS TAKEN! SEARCH THE ISLAND."},
            {"tutorial_foundfriend", "YOU FOUND THEM! TOUCH THEM AND THROW ORBS."},
            {"tutorial_stillnofood", "YOU HAVE NO FOOD. HARVEST A CROP."},
            {"tutorial_backtofriends", "TAKE THE FOOD TO YOUR FRIENDS."},
            {"tutorial_givefood", "FACE A FRIEND AND PRESS FIRE TO FEED THEM."},
            {"tutorial_done", "GOOD LUCK ON THE ISLAND!"},
        };
        StringBuilder s = new StringBuilder();
        for (String[] e : t) {
            // Writes the key line, then the line count and then each line. For example, anykey
            // becomes "$anykey", "1" and "PRESS ANY KEY", each ended by CR LF.
            s.append('$').append(e[0]).append("\r\n").append(e.length - 1).append("\r\n");
            for (int i = 1; i < e.length; i++) {
                s.append(e[i]).append("\r\n");
            }
        }
        byte[] b = s.toString().getBytes(StandardCharsets.US_ASCII);
        // The whole table must stay within 4096 bytes once encoded as ASCII.
        if (b.length > 4096) {
            throw new IllegalStateException("string table is " + b.length + " bytes");
        }
        return b;
    }

    static void write(String name, byte[] data) throws IOException {
        // An existing file is overwritten, and the directory must already exist, which main
        // ensures by calling mkdirs first.
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
            out.write(data);
        }
        System.out.println(name + ": " + data.length + " bytes");
    }
}
