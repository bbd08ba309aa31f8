import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder resources into src/main/resources/res. Run from the project root:
 * java tools/MakeRes.java. Images are flat colour, texts say what the page is. All numbers are
 * big-endian.
 */
public class MakeRes {
    static final Path OUT = Paths.get("src/main/resources/res");

    /** SpriteBank banks 0..19: frame sizes {w, h}, laid left to right in one flat-coloured PNG. */
    static final int[][][] BANKS = new int[20][][];
    static final int[] COLOURS = new int[20];

    /**
     * One animation set per entity type 0..32: {bank, bank frame, animations, ticks, hit left,
     * top, right, bottom, centred (1: part centred on the origin, 0: standing on it)}.
     */
    static final int[][] SETS = {
        {0, 0, 117, 6, -6, -20, 6, 0, 0},   // 0 player (also type 33): stage 0/39/78 + state + dir
        {1, 0, 35, 6, -6, -20, 6, 0, 0},    // 1 soldier: states 0..32 + dir
        {1, 1, 35, 6, -6, -20, 6, 0, 0},    // 2 rocket soldier
        {1, 2, 35, 6, -6, -20, 6, 0, 0},    // 3 soldier
        {2, 0, 8, 4, -16, -24, 16, 0, 0},   // 4 vehicle: 0..5, turn 6 and 7; anim 0 = footprint
        {2, 4, 10, 6, -6, -14, 6, 0, 0},    // 5 rider: subState 0/5 + dir
        {3, 0, 10, 4, -3, -3, 3, 3, 1},     // 6 rocket: 0..4 and 5..9
        {3, 1, 1, 6, -2, -2, 2, 2, 1},      // 7 shot: spawned a tick ahead, bursts on the 7th tick of its flight
        {5, 2, 1, 6, -6, -4, 6, 4, 1},      // 8 mine
        {6, 0, 2, 6, -8, -16, 8, 0, 0},     // 9 barrel (anim 0 explodes)
        {3, 2, 2, 4, -12, -12, 12, 12, 1},  // 10 burst: 0 blast, 1 ground burst
        {6, 3, 1, 6, -20, -20, 20, 0, 0},   // 11 roof
        {4, 0, 1, 4, -6, -6, 6, 6, 1},      // 12 fire
        {4, 1, 4, 4, -4, -4, 4, 4, 1},      // 13 hit puff 0..3
        {5, 0, 4, 6, -6, -12, 6, 0, 0},     // 14 item: 0 health, 1 full health, 2 ammo, 3 bombs
        {5, 1, 1, 6, -6, -12, 6, 0, 0},     // 15 vehicle repair
        {4, 2, 1, 6, -6, -6, 6, 6, 1},      // 16 air-strike cursor
        {4, 3, 1, 6, -8, -2, 8, 2, 1},      // 17 reload gauge
        {2, 1, 15, 6, -12, -20, 12, 0, 0},  // 18 gun emplacement: subState 0/5/10 + dir
        {2, 2, 10, 6, -12, -20, 12, 0, 0},  // 19 gun emplacement: subState 0/5 + dir
        {3, 3, 1, 4, -3, -3, 3, 3, 1},      // 20 air-strike bomb
        {6, 5, 2, 4, -10, -4, 10, 4, 1},    // 21 platform: 0, 1 drop
        {6, 1, 1, 6, -10, -20, 10, 0, 0},   // 22 obstacle
        {6, 2, 4, 6, -10, -20, 10, 0, 0},   // 23 obstacle: 3 destroyed
        {6, 4, 1, 6, -20, -20, 20, 0, 0},   // 24 roof
        {2, 3, 3, 6, -10, -24, 10, 0, 0},   // 25 turret: 0 idle, 1 aim, 2 wreck
        {3, 4, 2, 4, -16, -8, 16, 8, 1},    // 26 aircraft: 0 vertical, 1 horizontal
        {4, 5, 1, 6, -4, -4, 4, 4, 1},      // 27 plain sprite
        {6, 6, 2, 6, -10, -20, 10, 0, 0},   // 28 scripted object
        {4, 4, 3, 10, -12, -6, 12, 6, 1},   // 29 pick-up pop-up: 0, 1, 2 combo
        {6, 7, 2, 6, -12, -24, 12, 0, 0},   // 30 exit: 1 waiting, 0 leaving
        {5, 3, 1, 6, -6, -12, 6, 0, 0},     // 31 secret file
        {1, 3, 1, 8, -6, -20, 6, 0, 0},     // 32 menu soldier
    };

    static final int TILE = 16, COLS = 30, ROWS = 71; // map 480 x 1136 px = 2 x 4 chunks
    static final int CHUNK_W = 240, CHUNK_H = 284;

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        defineBanks();

        List<byte[]> frames = new ArrayList<>(), pngs = new ArrayList<>();
        for (int id = 0; id < 20; id++) {
            Bytes b = new Bytes();
            b.s16(id).s16(BANKS[id].length);
            int x = 0, w = 0, h = 0;
            for (int[] f : BANKS[id]) {
                b.s16(x).s16(0).u8(f[0]).u8(f[1]);
                x += f[0];
                h = Math.max(h, f[1]);
            }
            b.u8(id == 14 ? 2 : 1); // image count: the menu draws its selected item with image 1
            frames.add(b.get());
            pngs.add(png(x, h, COLOURS[id]));
        }
        pack("t.bin", frames);
        pack("actorPng.bin", pngs);

        List<byte[]> sets = new ArrayList<>();
        for (int[] s : SETS) sets.add(animSet(s, s == SETS[0]));
        pack("anim.bin", sets);

        byte[][] coll = map();
        List<byte[]> maps = new ArrayList<>();
        Bytes m = new Bytes().u8(7).s16(TILE).s16(TILE).s16(COLS).s16(ROWS);
        for (byte[] row : coll) for (byte c : row) m.s16(c == 0 ? -1 : c); // wall frame = value
        for (byte[] row : coll) for (byte c : row) m.u8(c);
        maps.add(m.get());
        pack("map.bin", maps);

        List<byte[]> levels = new ArrayList<>();
        for (int level = 0; level < 10; level++) levels.add(level(level));
        pack("s.bin", levels);

        List<byte[]> texts = new ArrayList<>();
        texts.add(text(1, "Story page 1", "Story page 2"));
        texts.add(text(1, "Ending page 1", "Ending page 2"));
        List<String> brief = new ArrayList<>();
        for (int block = 0; block < 10; block++) {
            int level = block == 0 ? 9 : block - 1;
            brief.add("Stage " + (block + 1) + " briefing");
            brief.add("(level " + level + ")");
            for (int i = 0; i < 5; i++) brief.add("");
        }
        texts.add(text(7, brief.toArray(new String[0])));
        texts.add(text(1, "Help page 1", "Help page 2"));
        texts.add(text(1, "Menu item 7 page"));
        texts.add(text(1, "Menu item 5 page 1", "Menu item 5 page 2"));
        pack("text.bin", texts);

        int[][] logos = {{120, 60, 0x3060A0}, {80, 40, 0x40A040}, {160, 60, 0x2080C0},
            {100, 100, 0xC08040}, {240, 320, 0x203040}, {160, 80, 0x802020}, {160, 80, 0x208060}};
        List<byte[]> logo = new ArrayList<>();
        for (int[] l : logos) logo.add(png(l[0], l[1], l[2]));
        pack("logo.bin", logo);

        List<byte[]> sounds = new ArrayList<>();
        for (int i = 0; i < 9; i++) sounds.add(i == 0 ? midi(60, 67) : midi(60 + 2 * i));
        pack("sound.bin", sounds);
    }

    static void bank(int id, int rgb, int[]... frames) {
        BANKS[id] = frames;
        COLOURS[id] = rgb;
    }

    static int[][] same(int n, int w, int h) {
        int[][] f = new int[n][];
        for (int i = 0; i < n; i++) f[i] = new int[] {w, h};
        return f;
    }

    static void defineBanks() {
        bank(0, 0x30C030, same(3, 16, 24));                      // player, one frame per weapon
        bank(1, 0xC03030, same(4, 16, 24));                      // soldiers 1, 2, 3, menu soldier
        bank(2, 0x808040, new int[] {32, 28}, new int[] {24, 20}, new int[] {24, 20},
            new int[] {20, 24}, new int[] {12, 16});             // vehicle 4, 18, 19, 25, rider 5
        bank(3, 0xFFFF40, new int[] {8, 8}, new int[] {4, 4}, new int[] {24, 24},
            new int[] {8, 8}, new int[] {32, 16});               // shots 6, 7, 10, 20, 26
        bank(4, 0xFF8000, new int[] {12, 12}, new int[] {8, 8}, new int[] {12, 12},
            new int[] {16, 4}, new int[] {24, 12}, new int[] {8, 8}); // effects 12, 13, 16, 17, 29, 27
        bank(5, 0x40E0E0, new int[] {12, 12}, new int[] {12, 12}, new int[] {12, 8},
            new int[] {12, 12});                                 // items 14, 15, 8, 31
        bank(6, 0xA06030, new int[] {16, 16}, new int[] {20, 20}, new int[] {20, 20},
            new int[] {40, 20}, new int[] {40, 20}, new int[] {20, 8}, new int[] {20, 20},
            new int[] {24, 24});                                 // props 9, 22, 23, 11, 24, 21, 28, 30
        bank(7, 0x808080, same(4, TILE, TILE));                  // map tiles: frame = wall value
        List<int[]> hud = new ArrayList<>();
        int[][] hudFrames = {{4, 34}, {16, 2}, {2, 26}, {16, 6}, {8, 8}, {8, 8}, {8, 8}}; // 0-6 frame
        for (int[] f : hudFrames) hud.add(f);
        for (int i = 7; i <= 16; i++) hud.add(new int[] {7, 9});   // digits 0-9
        hud.add(new int[] {4, 9});                                 // 17 separator
        hud.add(new int[] {7, 7});                                 // 18 "x"
        for (int i = 19; i <= 25; i++) hud.add(new int[] {12, 12}); // ability levels
        for (int i = 26; i <= 29; i++) hud.add(new int[] {16, 12}); // weapon icons
        for (int i = 30; i <= 33; i++) hud.add(new int[] {16, 16}); // ability icons
        hud.add(new int[] {14, 4});                                // 34-36 title box
        hud.add(new int[] {12, 4});
        hud.add(new int[] {14, 4});
        for (int i = 37; i <= 40; i++) hud.add(new int[] {24, 24}); // result icons
        for (int i = 41; i <= 45; i++) hud.add(new int[] {8, 8});   // 41-44 spare, 45 cursor
        for (int i = 46; i <= 48; i++) hud.add(new int[] {80, 2});  // top strip
        bank(8, 0xE1C89B, hud.toArray(new int[0][]));
        bank(14, 0x4060C0, same(9, 80, 16));                     // menu items 0-8
        bank(15, 0xFFFFFF, same(4, 8, 8));                       // soft-key arrows
        bank(16, 0xC0A060, same(13, 8, 8));                      // UI border pieces
        for (int id = 0; id < 20; id++) if (BANKS[id] == null) bank(id, 0xFF00FF, same(1, 8, 8)); // unused
    }

    /** DataLoader set: one image frame of one part per animation (player: frame = stage). */
    static byte[] animSet(int[] s, boolean player) {
        int bank = s[0], anims = s[2], ticks = s[3];
        int[] hit = {s[4], s[5], s[6], s[7]};
        int[] bounds = hit.clone();
        Bytes body = new Bytes();
        for (int a = 0; a < anims; a++) {
            int frame = player ? a / 39 : s[1];
            int w = BANKS[bank][frame][0], h = BANKS[bank][frame][1];
            int dx = -w / 2, dy = s[8] == 1 ? -h / 2 : -h;
            bounds[0] = Math.min(bounds[0], dx);
            bounds[1] = Math.min(bounds[1], dy);
            bounds[2] = Math.max(bounds[2], dx + w);
            bounds[3] = Math.max(bounds[3], dy + h);
            body.s16(hit[0]).s16(hit[1]).s16(hit[2]).s16(hit[3]);
            body.u8(1).u8(ticks).u8(1).u8(0).s16(frame).s16(dx).s16(dy);
        }
        Bytes b = new Bytes().u8(1).u8(bank);
        b.s16(bounds[0]).s16(bounds[1]).s16(bounds[2]).s16(bounds[3]).s16(anims);
        return b.raw(body.get()).get();
    }

    /** Collision values: border 3, a low wall (1), a building (3) and a vehicle-jitter wall (2). */
    static byte[][] map() {
        byte[][] c = new byte[ROWS][COLS];
        for (int r = 0; r < ROWS; r++)
            for (int k = 0; k < COLS; k++)
                if (r == 0 || k == 0 || r == ROWS - 1 || k == COLS - 1) c[r][k] = 3;
        for (int k = 3; k <= 12; k++) c[28][k] = 1;
        for (int r = 36; r <= 39; r++) for (int k = 17; k <= 22; k++) c[r][k] = 3;
        for (int k = 6; k <= 14; k++) c[48][k] = 2;
        return c;
    }

    /**
     * One layout for every level. Spawn records {type, x, y, byte 5, extra bytes...}; scripts
     * {kind, left, top, right, bottom, extra bytes...}. Level 5's camera is pinned to the map
     * bottom, so its start is there.
     */
    static byte[] level(int level) {
        int[][] spawns = {
            {0, 120, level == 5 ? 1040 : 200, 0},   // 0 player start
            {1, 200, 380, 0, 0, 0},                 // 1 soldier, wanders
            {2, 380, 520, 0, 2, 1},                 // 2 soldier, ambush, horizontal
            {3, 120, 700, 0, 2, 0},                 // 3 soldier, ambush, vertical
            {14, 280, 280, 0},                      // 4 health
            {14, 320, 280, 1},                      // 5 full health
            {14, 360, 280, 2},                      // 6 ammo
            {14, 400, 280, 3},                      // 7 bombs
            {4, 400, 380, 0, 0, 0, 0, 0},           // 8 parked vehicle (its rider is spawned by Unit)
            {9, 200, 560, 0},                       // 9 barrel
            {22, 240, 560, 0},                      // 10 obstacle
            {23, 420, 560, 0},                      // 11 obstacle
            {30, 400, 1000, 1},                     // 12 exit
            {31, 320, 1000, 0, 12},                 // 13 secret file; focuses the exit (id 12)
        };
        int[][] scripts = {
            {2, 272, 256, 416, 288, 0},                 // 0 message slot 0 at the items
            {3, 16, 660, 464, 680, 3, 60, 7, 60, 0},    // 1 monster group 0 at (360, 760)
            {0, 16, 820, 464, 840, 0, 2, 40, 0, 0},     // 2 shot from the top edge at x 240
            {4, 16, 900, 464, 920, 0, 2, 40, 9, 40},    // 3 scripted object at (240, 940)
        };
        List<Integer> types = new ArrayList<>(List.of(0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 12, 13, 14, 17,
            20, 22, 23, 26, 28, 29, 30, 31));
        if (level != 2 && level != 6 && level != 8) types.add(16); // air strike cursor (ability 3)
        if (level == 9) types.add(21);                             // squad platforms

        Bytes b = new Bytes().s16(CHUNK_W).s16(CHUNK_H).u8(0).u8(0).u8(0); // mapId 0
        b.u8(types.size());
        for (int t : types) b.u8(t).u8(0).u8(0);
        b.u8(scripts.length);
        for (int[] s : scripts) {
            b.u8(s.length - 5).u8(s[0]).raw(new byte[9]).s16(s[1]).s16(s[2]).s16(s[3]).s16(s[4]);
            for (int i = 5; i < s.length; i++) b.u8(s[i]);
        }
        b.u8(spawns.length);
        for (int[] s : spawns) {
            b.u8(s.length - 4).u8(s[0]).s16(s[1]).s16(s[2]).u8(s[3]).u8(0);
            for (int i = 4; i < s.length; i++) b.u8(s[i]);
        }
        // A chunk's lists hold what lies in the 2 x 2 chunks a camera whose top-left is in it can see.
        int across = COLS * TILE / CHUNK_W, down = ROWS * TILE / CHUNK_H;
        List<List<Integer>> chunkScripts = new ArrayList<>(), chunkSpawns = new ArrayList<>();
        for (int cy = 0; cy < down; cy++) {
            for (int cx = 0; cx < across; cx++) {
                int l = cx * CHUNK_W, t = cy * CHUNK_H, r = l + 2 * CHUNK_W, btm = t + 2 * CHUNK_H;
                List<Integer> sc = new ArrayList<>(), sp = new ArrayList<>();
                for (int i = 0; i < scripts.length; i++)
                    if (scripts[i][1] < r && scripts[i][3] > l && scripts[i][2] < btm && scripts[i][4] > t) sc.add(i);
                for (int i = 1; i < spawns.length; i++) // ascending; id 0 only in the restart list
                    if (spawns[i][1] >= l && spawns[i][1] < r && spawns[i][2] >= t && spawns[i][2] < btm) sp.add(i);
                chunkScripts.add(sc);
                chunkSpawns.add(sp);
            }
        }
        for (List<Integer> sc : chunkScripts) {
            b.u8(sc.size());
            for (int i : sc) b.u8(i);
        }
        b.u8(1).u8(0); // restart list: the player
        for (List<Integer> sp : chunkSpawns) {
            b.u8(sp.size());
            for (int i : sp) b.u8(i);
        }
        return b.get();
    }

    /** loadText layout: 2 unused bytes, lines per page, x, y, spacing, byte length, UTF-16BE. */
    static byte[] text(int linesPerPage, String... lines) {
        byte[] chars = String.join("\r\n", lines).getBytes(StandardCharsets.UTF_16BE);
        return new Bytes().u8(0).u8(0).u8(linesPerPage).u8(20).u8(30).u8(20).s16(chars.length).raw(chars).get();
    }

    /** Format 0 MIDI file, one track, a quarter note per pitch. */
    static byte[] midi(int... notes) {
        Bytes track = new Bytes();
        for (int n : notes) track.u8(0).u8(0x90).u8(n).u8(100).u8(0x60).u8(0x80).u8(n).u8(0);
        track.u8(0).u8(0xFF).u8(0x2F).u8(0);
        byte[] t = track.get();
        Bytes b = new Bytes().raw("MThd".getBytes(StandardCharsets.US_ASCII)).s32(6).s16(0).s16(1).s16(96);
        return b.raw("MTrk".getBytes(StandardCharsets.US_ASCII)).s32(t.length).raw(t).get();
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Pack: u16 count N, u32 offsets off[0..N] from the file start, then the entries. */
    static void pack(String name, List<byte[]> entries) throws IOException {
        Bytes b = new Bytes().s16(entries.size());
        int off = 2 + 4 * (entries.size() + 1);
        for (byte[] e : entries) {
            b.s32(off);
            off += e.length;
        }
        b.s32(off);
        for (byte[] e : entries) b.raw(e);
        Files.write(OUT.resolve(name), b.get());
    }

    static final class Bytes {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);

        Bytes u8(int v) { try { out.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Bytes s16(int v) { try { out.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Bytes s32(int v) { try { out.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Bytes raw(byte[] v) { try { out.write(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        byte[] get() { return buf.toByteArray(); }
    }
}
