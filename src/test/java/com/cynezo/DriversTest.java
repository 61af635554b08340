/*
 * Checks driver import through the "pick-driver" command and the cleanup of the drivers folder at
 * launch. Results are read from the nativeLauncherDriverImported calls in the game log and from
 * the files under filesDir/drivers. zip builds archives in the cache folder from alternating name
 * and content arguments. Each test launches first so that an activity exists to receive the picks.
 */
package com.cynezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DriversTest extends AppCase {

    private File drivers(String name) {
        return new File(app.getFilesDir(), "drivers/" + name);
    }

    /** A zip of name and content pairs, under the cache folder. */
    private File zip(String file, String... entries) throws Exception {
        File zip = new File(app.getCacheDir(), file);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Arguments come in pairs, name then content, so the loop steps by two; an odd count
            // makes entries[i + 1] throw.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    @Test
    public void aDriverZipOrLibraryImportsAndBadOnesLeaveNothing() throws Exception {
        launch("");
        String meta = "{\"name\": \"Turnip\", \"libraryName\": \"libvulkan.so\"}";
        // The zip's name "Turnip v2.zip" has a space and lands in the folder "Turnip_v2", while
        // the reported name "Turnip" comes from the name field in meta.json.
        step("pick-driver " + zip("Turnip v2.zip", "meta.json", meta, "libvulkan.so", "lib"));
        assertEquals("nativeLauncherDriverImported(\"Turnip\", true)",
                last("nativeLauncherDriverImported("));
        assertEquals("lib", new String(Files.readAllBytes(
                drivers("Turnip_v2/libvulkan.so").toPath()), StandardCharsets.UTF_8));
        // A bare library with ELF magic bytes is accepted without a zip: it is reported as its
        // file name minus ".so", all 6 bytes are copied, and a meta.json is written naming it.
        File elf = new File(app.getCacheDir(), "libmine.so");
        write(elf, new byte[]{0x7f, 'E', 'L', 'F', 2, 1});
        step("pick-driver " + elf);
        assertEquals("nativeLauncherDriverImported(\"libmine\", true)",
                last("nativeLauncherDriverImported("));
        assertEquals(6, drivers("libmine/libmine.so").length());
        assertEquals("libmine.so", new JSONObject(new String(Files.readAllBytes(
                drivers("libmine/meta.json").toPath()), StandardCharsets.UTF_8))
                .getString("libraryName"));
        // Rows are zip name, entry name and content: no meta.json, no library, and an entry path
        // that climbs out with "../"; each must report false under the zip's base name.
        String[][] refused = {
            {"meta", "libvulkan.so", "lib"},
            {"library", "meta.json", meta},
            {"path", "../escape.so", "lib"},
        };
        for (String[] refusal : refused) {
            step("pick-driver " + zip(refusal[0] + ".zip", refusal[1], refusal[2]));
            assertEquals("nativeLauncherDriverImported(\"" + refusal[0] + "\", false)",
                    last("nativeLauncherDriverImported("));
        }
        assertEquals(new TreeSet<>(list("Turnip_v2", "libmine")), new TreeSet<>(list(drivers("").list())));
    }

    @Test
    public void bundledDriversNoLongerCarriedGoAndImportedOnesStay() throws Exception {
        // A folder with a .bundled marker is removed at launch and reported as "bundled", while a
        // folder holding only meta.json counts as imported and stays.
        write(drivers("panvk-old/.bundled"), "1234".getBytes(StandardCharsets.UTF_8));
        write(drivers("mine/meta.json"), "{}".getBytes(StandardCharsets.UTF_8));
        launch("");
        assertEquals("nativeLauncherDriverImported(\"bundled\", true)",
                last("nativeLauncherDriverImported("));
        assertEquals(list("mine"), list(drivers("").list()));
    }

    @Test
    public void theGameGetsTheDiscImageOrOpenWhenItCannotBeOpened() throws Exception {
        launch("");
        File disc = new File(app.getCacheDir(), "disc.iso");
        write(disc, new byte[1000]);
        step("pick-iso " + disc);
        String picked = last("nativeLauncherIsoPicked(");
        assertTrue(picked, picked.matches("nativeLauncherIsoPicked\\(\\d+, \"disc.iso\"\\) size 1000"));
        // A file that cannot be opened gets -1 as both descriptor and size, and "open" in place of
        // a name.
        step("pick-iso " + new File(app.getCacheDir(), "gone.iso"));
        assertEquals("nativeLauncherIsoPicked(-1, \"open\") size -1",
                last("nativeLauncherIsoPicked("));
    }
}
