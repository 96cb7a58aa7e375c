/*
 * Saves replay recordings as clip files under the game directory and reads them back. A clip file
 * starts with a header: magic number, format version 1, camera name, dimension, packed camera
 * position, start wall time and duration. A length-prefixed copy of the recording's stored payload
 * follows the header. list parses only headers, so clips can be shown without loading their data,
 * and readData skips the same header fields to return just the payload. The field order in save,
 * readHeader and readData must change together.
 */
package nl.zendelia.client.cctv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import nl.zendelia.ZendeLia;

public final class CctvClips {

    private static final int MAGIC = 0x53504356; // "SPCV"

    private CctvClips() {}

    public static Path dir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("cctv");
    }

    /**
     * Replaces each run of characters other than letters, digits, underscore and hyphen with one
     * underscore, e.g. "Front door!" becomes "Front_door_".
     */
    private static String safe(String s) {
        return s.replaceAll("[^A-Za-z0-9_\\-]+", "_");
    }

    public static Path save(String camera, String dimension, CctvReplay.Recording rec) throws IOException {
        Path dir = dir().resolve("clips");
        Files.createDirectories(dir);
        String stamp = LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        // The name has second precision, so two saves of the same camera within one second resolve
        // to the same path, and the later save truncates and overwrites the earlier file.
        Path file = dir.resolve(safe(camera) + "_" + stamp + ".cctv");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            out.writeInt(MAGIC);
            out.writeInt(1);
            out.writeUTF(camera);
            out.writeUTF(dimension);
            out.writeLong(rec.camera().asLong());
            out.writeLong(rec.startWallMs());
            out.writeLong(rec.durationMs());
            out.writeInt(rec.raw().length);
            out.write(rec.raw());
        }
        ZendeLia.LOGGER.info("CCTV clip saved to {}", file);
        return file;
    }

    /**
     * pos is the camera position unpacked from the header's long; wallMs and durationMs are the
     * recording's start time and length in milliseconds.
     */
    public record Clip(Path file, String camera, String dimension, BlockPos pos, long wallMs, long durationMs) {}

    /**
     * Returns null for a wrong magic number, a version other than 1 or any read failure, so list
     * skips that file instead of failing.
     */
    private static Clip readHeader(Path file) {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            if (in.readInt() != MAGIC) return null;
            if (in.readInt() != 1) return null;
            return new Clip(file, in.readUTF(), in.readUTF(), BlockPos.of(in.readLong()),
                    in.readLong(), in.readLong());
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readData(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            in.readInt();
            in.readInt();
            in.readUTF();
            in.readUTF();
            in.readLong();
            in.readLong();
            in.readLong();
            int length = in.readInt();
            // A length larger than the whole file cannot be valid, so it is rejected before the
            // array is allocated; readFully then throws if the file ends early.
            if (length < 0 || length > Files.size(file)) {
                throw new IOException("Invalid clip data length " + length);
            }
            byte[] data = new byte[length];
            in.readFully(data);
            return data;
        }
    }

    public static List<Clip> list() {
        Path dir = dir().resolve("clips");
        List<Clip> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(p -> p.toString().endsWith(".cctv")).forEach(p -> {
                Clip c = readHeader(p);
                if (c != null) out.add(c);
            });
        } catch (IOException ignored) {}
        // Newest first, by the start wall time stored in each header.
        out.sort(Comparator.comparingLong(Clip::wallMs).reversed());
        return out;
    }

    public static void delete(Clip clip) {
        try { Files.deleteIfExists(clip.file()); } catch (IOException ignored) {}
    }
}
