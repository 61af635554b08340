/*
 * Tests patch import through the pick-patch command and how patches behave across restarts. zip
 * builds a patch archive whose manifest lists each file's size and SHA-256, signed with ECDSA when
 * a key is given, and pick returns the nativeLauncherPatches answer. The test key goes into the
 * static Patches.KEYS[0] by reflection and is put back after every test so that tests cannot leak
 * it to one another. Results come from the answer strings and from lista.txt, whose first row
 * starts with "#" and whose other rows start with an id or "!" and a tab.
 */
package com.cynezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PatchesTest extends AppCase {

    /**
     * This is the array object itself, so writing KEYS[0] changes what Patches reads; PLACEHOLDER
     * keeps the first entry as loaded.
     */
    private static final String[] KEYS = ReflectionHelpers.getStaticField(Patches.class, "KEYS");
    private static final String PLACEHOLDER = KEYS[0];
    /**
     * Static, so one pair is generated for the whole JVM; key() still rewrites KEYS[0] on every
     * call because placeholderKey restores it after each test.
     */
    private static KeyPair pair;
    private int zips;

    @After
    public void placeholderKey() {
        KEYS[0] = PLACEHOLDER;
    }

    /** The test's own key pair, its public key put where Patches looks. */
    private PrivateKey key() throws Exception {
        if (pair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            pair = generator.generateKeyPair();
        }
        // Base64 of the X.509 encoding that getEncoded gives for an EC public key.
        KEYS[0] = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        return pair.getPrivate();
    }

    /**
     * A patch zip: manifest.json holds format 1, this app's package, the fields and each file
     * with its size and hash (a path starting with ! goes in the zip undeclared); signed when
     * key is not null.
     */
    private File zip(String fields, PrivateKey key, Object... files) throws Exception {
        // fields is the inside of a JSON object, such as "\"id\": \"a\""; it may override format
        // or package, and any that are missing default to 1 and "com.cynezo".
        JSONObject manifest = new JSONObject("{" + fields + "}");
        for (String base : new String[]{"format", "package"}) {
            if (!manifest.has(base)) {
                manifest.put(base, base.equals("format") ? (Object) 1 : "com.cynezo");
            }
        }
        JSONArray list = new JSONArray();
        File zip = new File(app.getCacheDir(), "patch" + zips++ + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < files.length; i += 2) {
                String path = (String) files[i];
                // Content may be a String, encoded as UTF-8, or raw bytes as library() passes
                // them.
                byte[] data = files[i + 1] instanceof String
                        ? ((String) files[i + 1]).getBytes(StandardCharsets.UTF_8)
                        : (byte[]) files[i + 1];
                // A leading ! keeps the file out of the manifest but still zips it, under its name
                // without the !, which gives an integrity refusal.
                if (!path.startsWith("!")) {
                    StringBuilder hex = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                        // Two lower-case hex digits per byte, so the 32-byte digest becomes 64
                        // characters.
                        hex.append(String.format("%02x", b & 0xff));
                    }
                    list.put(new JSONObject().put("path", path).put("size", data.length)
                            .put("sha256", hex));
                }
                out.putNextEntry(new ZipEntry(path.replace("!", "")));
                out.write(data);
            }
            // The signature below covers exactly these manifest bytes, and the manifest is written
            // after every file.
            byte[] json = manifest.put("files", list).toString().getBytes(StandardCharsets.UTF_8);
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write(json);
            if (key != null) {
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(key);
                signer.update(json);
                out.putNextEntry(new ZipEntry("manifest.sig"));
                out.write(signer.sign());
            }
        }
        return zip;
    }

    /**
     * forget first, so last fails unless this pick itself answered.
     */
    private String pick(File zip) throws Exception {
        forget();
        step("pick-patch " + zip);
        return last("nativeLauncherPatches(");
    }

    /**
     * The libgame.so in the java.library.path folder, the library these tests load as the game, so
     * a patch carrying it can start and be confirmed.
     */
    private static byte[] stubLibrary() throws Exception {
        return Files.readAllBytes(Paths.get(System.getProperty("java.library.path"), "libgame.so"));
    }

    /** A signed library patch with id lib, build 2: the test's key must be in place. */
    private File library(byte[] data) throws Exception {
        return zip("\"id\": \"lib\", \"build\": 2, \"abi\": 1", key(), "lib/libgame.so", data);
    }

    /**
     * Returns the lista.txt row for id, or null; the tab after id stops "lib" from matching a
     * longer id.
     */
    private String row(String id) throws Exception {
        for (String row : lista()) {
            if (row.startsWith(id + "\t")) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void anUnsignedConfigPatchImportsAndIsListed() throws Exception {
        launch("");
        // Unsigned config patches are accepted. The row is at index 1 because row 0 is the "#"
        // row.
        assertEquals("nativeLauncherPatches(\"import\\tFast\", true)", pick(zip(
                "\"id\": \"fast\", \"name\": \"Fast\", \"version\": \"2\"", null,
                "config/opciones.txt", "# speed\ncvar xnative_speed=2\n")));
        String row = lista().get(1);
        assertTrue(row, row.startsWith("fast\tactivo\t0\tconfig\tFast\t2\t"));
    }

    @Test
    public void refusedZipsAnswerTheirCodeAndACancelledPickerAnswersCancel() throws Exception {
        launch("");
        // The ! file gives "integridad", package com.other gives "paquete", and a config holding
        // only comments and blank lines gives "opciones".
        assertEquals("nativeLauncherPatches(\"error\\tintegridad\", false)", pick(zip(
                "\"id\": \"a\"", null, "!config/opciones.txt", "cvar xnative_a=1")));
        assertEquals("nativeLauncherPatches(\"error\\tpaquete\", false)", pick(zip(
                "\"id\": \"a\", \"package\": \"com.other\"", null,
                "config/opciones.txt", "cvar xnative_a=1")));
        assertEquals("nativeLauncherPatches(\"error\\topciones\", false)", pick(zip(
                "\"id\": \"a\"", null, "config/opciones.txt", "# nothing\n\n")));
        forget();
        // The command with no file stands for a cancelled picker.
        step("pick-patch");
        assertEquals(list("nativeLauncherPatches(\"cancel\", false)"), calls());
        assertEquals(list("lista.txt"), list(patches("").list()));
    }

    @Test
    public void signedLibraryAndShaderPatchesImportWithTheTestKey() throws Exception {
        launch("");
        // Library and shader patches are signed with the test key, which key() has put into
        // KEYS[0].
        assertEquals("nativeLauncherPatches(\"import\\tlib\", true)",
                pick(library(new byte[]{1, 2, 3})));
        assertEquals("nativeLauncherPatches(\"import\\tsh\", true)", pick(zip(
                "\"id\": \"sh\", \"for_build\": 1", key(),
                "shaders/0123456789ABCDEF.ps.spv", "spirv")));
        // The last column of the "#" row reads 1 while the library patch is on and 0 after
        // off:lib, as launcherActionsSwitchDeleteAndAskForARestart shows.
        assertEquals("#\t1.0\t1\t-\t1", lista().get(0));
        // A library patch waits in "reiniciar-on" until the next start, while a shader patch is
        // "activo" at once.
        assertTrue(row("lib").startsWith("lib\treiniciar-on\t1\tlib\t"));
        assertTrue(row("sh").startsWith("sh\tactivo\t1\tshaders\t"));
    }

    @Test
    public void aSignatureThatDoesNotMatchAndThePlaceholderKeyGiveFirma() throws Exception {
        launch("");
        // The zip is signed with the test key, but verification then meets first the placeholder
        // and then an unrelated fresh key, and both answer "firma".
        File signed = library(new byte[]{1});
        KEYS[0] = PLACEHOLDER;
        assertEquals("nativeLauncherPatches(\"error\\tfirma\", false)", pick(signed));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KEYS[0] = Base64.getEncoder().encodeToString(
                generator.generateKeyPair().getPublic().getEncoded());
        assertEquals("nativeLauncherPatches(\"error\\tfirma\", false)", pick(signed));
    }

    @Test
    public void launcherActionsSwitchDeleteAndAskForARestart() throws Exception {
        launch("");
        pick(zip("\"id\": \"fast\"", null, "config/opciones.txt", "cvar xnative_a=1"));
        pick(library(new byte[]{1}));
        // Each row holds the launcher command, the expected answer and text that lista.txt must
        // contain afterwards.
        String[][] steps = {
            {"off:fast", "off\tfast", "fast\tdesactivado"},
            {"on:fast", "on\tfast", "fast\tactivo"},
            {"off:lib", "off\tlib", "#\t1.0\t1\t-\t0"},
            {"on:lib", "on\tlib", "#\t1.0\t1\t-\t1"},
            {"del:fast", "del\tfast", "lib\treiniciar-on"},
        };
        for (String[] action : steps) {
            forget();
            step("patch " + action[0]);
            assertEquals("nativeLauncherPatches(\"" + action[1].replace("\t", "\\t")
                    + "\", true)", last("nativeLauncherPatches("));
            assertTrue(action[2] + " in " + lista(), String.join("\n", lista()).contains(action[2]));
        }
        // del removes both the folder and the row, so a later on:fast answers "falta".
        assertFalse(patches("fast").exists());
        assertEquals(null, row("fast"));
        forget();
        step("patch on:fast");
        assertEquals("nativeLauncherPatches(\"error\\tfalta\", false)", last("nativeLauncherPatches("));
    }

    @Test
    public void anUnconfirmedLibraryIsSwitchedOffAtTheSecondFailedStart() throws Exception {
        launch("");
        pick(library(stubLibrary()));
        // Index 0 is the importing process and each later index is a new process that never waits
        // long enough to confirm; after two "activo" starts the row reads "fallo", the "#" row
        // ends in 0 and a "!\tfallo\tlib" row follows it.
        String[] expected = {"lib\treiniciar-on", "lib\tactivo", "lib\tactivo", "lib\tfallo"};
        for (int start = 0; start < expected.length; start++) {
            if (start > 0) {
                // Called by hand because @Before runs once per test; it clears Patches' static
                // state and the log mark as a new process would.
                freshProcess();
                launch("");
            }
            assertTrue(row("lib"), row("lib").startsWith(expected[start]));
        }
        assertEquals(list("#\t1.0\t1\t-\t0", "!\tfallo\tlib"), lista().subList(0, 2));
    }

    @Test
    public void aLibraryThatFailsToLoadFallsBackToTheApks() throws Exception {
        launch("");
        // Text bytes cannot load as a library, so the next start records "carga", sets the "#" row
        // to 0 and leaves no pendiente.txt.
        pick(library("not a library".getBytes(StandardCharsets.UTF_8)));
        freshProcess();
        launch("");
        assertEquals(list("#\t1.0\t1\t-\t0", "!\tcarga\tlib"), lista().subList(0, 2));
        assertTrue(row("lib").startsWith("lib\tcarga\t"));
        assertFalse(patches("pendiente.txt").exists());
    }

    @Test
    public void framesOverFourChecksConfirmAndALauncherLeftUnplayedExitsCleanly()
            throws Exception {
        launch("");
        pick(library(stubLibrary()));
        freshProcess();
        // After this restart the library is pending; 5000 ms in the launcher without play removes
        // pendiente.txt.
        launch("");
        assertTrue(patches("pendiente.txt").exists());
        step("wait 5000");
        assertFalse(patches("pendiente.txt").exists());
        freshProcess();
        play("");
        // The fourth column holds lib, where earlier rows show "-".
        assertEquals("#\t1.0\t1\tlib\t0", lista().get(0));
        // With a surface the game renders: the file is still there after 15000 ms and gone 5000 ms
        // later, with estado.properties recording one confirmation and no failures.
        step("surface");
        step("wait 15000");
        assertTrue(patches("pendiente.txt").exists());
        step("wait 5000");
        assertFalse(patches("pendiente.txt").exists());
        String state = new String(Files.readAllBytes(patches("estado.properties").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(state, state.contains("lib.confirmado=1") && state.contains("lib.fallos=0"));
    }

    @Test
    public void activePatchesReachTheGameAtPlay() throws Exception {
        launch("");
        // sh has for_build 1 with a cvar line and a plain option; old has for_build 7 and ends up
        // "base"; fast is an unsigned config patch.
        pick(zip("\"id\": \"sh\", \"for_build\": 1", key(), "shaders/0123456789ABCDEF.vs.spv",
                "spirv", "config/opciones.txt", "cvar r_fog=0\nMY_OPTION=3\n"));
        pick(zip("\"id\": \"old\", \"for_build\": 7", key(), "shaders/0123456789ABCDEF.ps.spv",
                "spirv", "config/opciones.txt", "cvar r_old=1\n"));
        pick(zip("\"id\": \"fast\"", null, "config/opciones.txt", "cvar xnative_a=1"));
        assertTrue(row("old").startsWith("old\tbase\t"));
        forget();
        freshProcess();
        // The play options come before MY_OPTION from sh's config. The cvars join with commas,
        // r_fog from sh and xnative_a from fast, while old's r_old is left out, and only sh's
        // shaders folder is passed.
        play("XPORT_FPS=0");
        assertTrue(last("nativeStart(").endsWith(" XPORT_FPS=0 MY_OPTION=3\")"));
        assertEquals("env XPORT_PATCH_SHADERS=" + patches("sh/shaders"),
                last("env XPORT_PATCH_SHADERS="));
        assertEquals("env XPORT_PATCH_CVARS=r_fog=0,xnative_a=1", last("env XPORT_PATCH_CVARS="));
    }

    @Test
    public void refusalsThatImportRests() throws Exception {
        launch("");
        // Unsigned refusals: format 2 gives "formato", the id "Bad/Id" gives "manifest", and a
        // library without a signature gives "sin_firma".
        String[][] refused = {
            {"formato", "\"id\": \"a\", \"format\": 2"},
            {"manifest", "\"id\": \"Bad/Id\""},
            {"sin_firma", "\"id\": \"a\", \"build\": 2, \"abi\": 1"},
        };
        for (String[] refusal : refused) {
            assertEquals(refusal[0], "nativeLauncherPatches(\"error\\t" + refusal[0] + "\", false)",
                    pick(zip(refusal[1], null, "lib/libgame.so", "x")));
        }
        // Signed refusals: build 1 gives "obsoleto", abi 2 gives "abi", and two shader names
        // without for_build give "manifest" or "integridad" depending only on the case of the hex
        // digits.
        String[][] signed = {
            {"obsoleto", "\"id\": \"a\", \"build\": 1, \"abi\": 1", "lib/libgame.so"},
            {"abi", "\"id\": \"a\", \"build\": 2, \"abi\": 2", "lib/libgame.so"},
            {"manifest", "\"id\": \"a\"", "shaders/0123456789ABCDEF.ps.spv"},
            {"integridad", "\"id\": \"a\"", "shaders/0123456789abcdef.ps.spv"},
        };
        for (String[] refusal : signed) {
            assertEquals(refusal[0], "nativeLauncherPatches(\"error\\t" + refusal[0] + "\", false)",
                    pick(zip(refusal[1], key(), refusal[2], "x")));
        }
        // Unsigned, a "cvar r_fog" line is refused as "opciones", though
        // activePatchesReachTheGameAtPlay imports the same line in a signed patch.
        assertEquals("nativeLauncherPatches(\"error\\topciones\", false)", pick(zip(
                "\"id\": \"a\"", null, "config/opciones.txt", "cvar r_fog=0")));
        assertEquals(list("lista.txt"), list(patches("").list()));
    }
}
