/*
 * Manages user-imported patches that can swap in a replacement game library, add shader folders
 * and set cvars or options, keeping all state in static fields guarded by the class lock.
 * startup() must run first: it sets root, reads the APK build, loads state and manifests, counts
 * crashed starts and picks the library. gameStarting() then exports shader and cvar variables and
 * lists unconfirmed patches in pendiente.txt. confirm() clears that list once the game ran, and
 * cleanExit() or launcherShown() clear it on a normal exit. importPatch() extracts into a staging
 * folder without holding the lock, verifies everything, then renames the folder into place under
 * the lock. action() turns patches on or off or deletes them, and writeList() writes lista.txt for
 * the UI.
 */
package com.cynezo;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Patches.java - sistema de parches que el usuario importa, activa, desactiva y borra.
//
//   - La librería (lib/libgame.so) sustituye a la del APK. Exige abi 1 y build MAYOR que la base.
//   - Los shaders llegan por XPORT_PATCH_SHADERS.
//   - Las cvar llegan por XPORT_PATCH_CVARS; las opciones de un parche firmado van en la
//     cadena que devuelve gameStarting().
//   - El manifiesto lleva la huella SHA-256 y el tamaño de cada fichero, comprobados al importar.
//
// Disco:
//   files/patches/<id>/        manifest.json, manifest.sig, lib/libgame.so, shaders/,
//                              config/opciones.txt
//   files/patches/estado.properties
//   files/patches/lista.txt
//   files/patches/.import/     staging del import
final class Patches
{
	// claves públicas EC (X.509, base64) con las que se comprueba manifest.sig
	private static final String[] KEYS = {"BASE64_EC_PUBLIC_KEY_PLACEHOLDER"};

	/**
	 * A library patch must declare exactly this abi; status() and refusal() report "abi"
	 * otherwise.
	 */
	static final int ABI = 1;
	// arranques fallidos tras los que un parche se desactiva solo
	private static final int FAILED_STARTS = 2;

	/**
	 * 512 << 20 is 536,870,912 bytes: the cap on uncompressed bytes summed over every entry of one
	 * zip.
	 */
	private static final long MAX_BYTES = 512L << 20;

	/**
	 * One patch folder as read from its manifest. At import, signed/lib/shaders/config come from
	 * the signature and the declared file list; load() sets them from what exists on disk.
	 */
	static final class Patch
	{
		String id, name, version, description, gpu, created;
		int abi, minApi;
		/**
		 * bytes is the sum of the declared file sizes. libSize is 0 when no library is declared
		 * and -1 when the library entry has no size.
		 */
		long build, forBuild, bytes, libSize;
		boolean signed, lib, shaders, config;
		File dir;
	}

	/**
	 * The id becomes the folder name and the prefix of state keys, so it allows no slash and no
	 * leading dot; load() skips folders whose names start with a dot, such as .import.
	 */
	private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");
	/**
	 * Only uppercase hex is accepted, e.g. shaders/0123456789ABCDEF.ps.late.spv.
	 */
	private static final Pattern SHADER = Pattern.compile("shaders/[0-9A-F]{16}\\.(vs|ps)(\\.late)?\\.spv");
	/**
	 * The value may hold no whitespace or comma, because gameStarting() joins cvars with commas
	 * into one variable.
	 */
	private static final Pattern CVAR = Pattern.compile("cvar ([A-Za-z0-9_]+)=([^\\s,]+)");
	/**
	 * Unsigned patches may set only xnative_ cvars, with a value of 1 to 64 safe characters.
	 */
	private static final Pattern UNSIGNED_CVAR = Pattern.compile("cvar (xnative_[A-Za-z0-9_]+)=([A-Za-z0-9._-]{1,64})");
	/**
	 * A signed option such as NAME_1=value; the name must begin with an uppercase letter.
	 */
	private static final Pattern OPTION = Pattern.compile("([A-Z][A-Z0-9_]*)=(\\S+)");

	/**
	 * Kept in "orden" order, oldest import first; writeList() prints the list in reverse.
	 */
	private static final List<Patch> patches = new ArrayList<>();
	/**
	 * Keys are "<id>.activo", ".confirmado", ".fallos", ".motivo" and ".fecha", plus "orden", a
	 * comma-separated list of ids.
	 */
	private static final Properties state = new Properties();
	/**
	 * "reason\tname" lines gathered in this process and written to lista.txt as "!" rows.
	 */
	private static final List<String> notices = new ArrayList<>();
	private static File root;
	/**
	 * loadedBuild is the build of the library actually running, the APK's or the patch's; status()
	 * compares shader patches' for_build against it.
	 */
	private static long apkBuild, loadedBuild;
	// lo que este proceso carga; nada (= null) si corre la librería del APK
	private static Patch loaded;
	private static String apkVersion = "";
	/**
	 * Set by gameStarting(); after that, returning to the launcher no longer counts as a clean
	 * exit.
	 */
	private static boolean gameStarted;
	// una sola decisión por proceso
	private static boolean decided;

	/**
	 * The message is the short code that importPatch() returns as "error\t<code>".
	 */
	private static final class PatchException extends Exception
	{
		PatchException(String code) { super(code); }
	}

	private Patches() { }

	// Antes de que carguen las librerías: lee el estado, anota los arranques que murieron
	// a medio camino y devuelve la ruta de la librería a usar (null -> la del APK).
	static synchronized String startup(final Context context, final String baseVersion)
	{
		// A later call returns the same decision and does not reread the disk or touch
		// pendiente.txt.
		if (decided)
			return loaded != null ? new File(loaded.dir, "lib/libgame.so").getAbsolutePath() : null;
		decided = true;

		// root must be set before load(), and apkBuild must be read first, because refusal()
		// compares against it.
		root = new File(context.getFilesDir(), "patches");
		apkVersion = baseVersion != null ? baseVersion : "";
		readApkBuild(context);
		load();

		// pendiente.txt = "estos intentaron arrancar y el juego no los confirmó". Cada uno
		// suma un fallo; al llegar a FAILED_STARTS se desactiva. Un parche ya confirmado no cuenta.
		final File pending = new File(root, "pendiente.txt");
		if (pending.isFile())
		{
			for (final String id : readLines(pending))
			{
				final Patch patch = find(id);
				// Ids of deleted patches and patches the game has already confirmed are not
				// blamed.
				if (patch == null || flag(id, "confirmado"))
					continue;

				// Example: state holds fallos=1 and the id is pending again, so failed becomes 2,
				// which reaches FAILED_STARTS and switches the patch off with motivo "fallo" if it
				// was on.
				final int failed = number(id + ".fallos") + 1;
				state.setProperty(id + ".fallos", String.valueOf(failed));
				Log.w("xport", "patch " + id + ": the app closed before the game ran with it (" + failed + ")");
				if (failed >= FAILED_STARTS && flag(id, "activo"))
				{
					state.setProperty(id + ".activo", "0");
					state.setProperty(id + ".motivo", "fallo");
					notices.add("fallo\t" + patch.name);
				}
			}
			// The counts are saved before a library is chosen, so they stick even if the chosen
			// library crashes again.
			pending.delete();
			save();
		}

		// This stays the APK build unless a patch library is used below.
		loadedBuild = apkBuild;
		// Runs after the failure pass, so a patch just switched off is not picked.
		final Patch patch = wantedLibrary();
		if (patch == null)
			return null;

		// que la librería tenga el tamaño con el que se importó
		final File lib = new File(patch.dir, "lib/libgame.so");
		// libSize is the manifest's declared size, which import required to equal the extracted
		// file, so a truncated or replaced file shows up here.
		if (lib.length() != patch.libSize)
		{
			Log.w("xport", "patch " + patch.id + ": its library is damaged, the APK's runs");
			state.setProperty(patch.id + ".activo", "0");
			state.setProperty(patch.id + ".motivo", "carga");
			notices.add("carga\t" + patch.name);
			save();
			return null;
		}

		// anotarse en pendiente.txt antes de cargar: si el juego cierra, el siguiente
		// arranque sabe que fue este parche
		loaded = patch;
		loadedBuild = patch.build;
		// pendiente.txt is overwritten with this id alone; a confirmed library is not rewritten.
		if (!flag(patch.id, "confirmado"))
			writeLines(pending, Collections.singletonList(patch.id));

		Log.i("xport", "patch " + patch.id + " " + patch.version + ": its library replaces the APK's");
		return lib.getAbsolutePath();
	}

	// la librería del parche no cargó: se desactiva y corre la del APK
	static synchronized void loadFailed(final Throwable problem)
	{
		// The APK's library was running, so no patch is to blame.
		if (loaded == null)
			return;

		Log.w("xport", "patch " + loaded.id + ": its library did not load: " + problem);
		state.setProperty(loaded.id + ".activo", "0");
		state.setProperty(loaded.id + ".motivo", "carga");
		notices.add("carga\t" + loaded.name);
		loaded = null;
		// Deleting pendiente.txt keeps the next startup() from also counting a "fallo" for a
		// failure already recorded as "carga".
		loadedBuild = apkBuild;
		new File(root, "pendiente.txt").delete();
		save();
	}

	// la versión que se muestra: la del parche cargado o la del APK
	static synchronized String shownVersion()
	{
		return loaded != null ? loaded.version : apkVersion;
	}

	// salida limpia: ningún arranque queda pendiente
	static synchronized void cleanExit()
	{
		// root stays null until startup() has run.
		if (root != null)
			new File(root, "pendiente.txt").delete();
	}

	// volver al launcher sin haber arrancado el juego cuenta como salida limpia
	static synchronized void launcherShown()
	{
		if (!gameStarted)
			cleanExit();
	}

	// el juego arranca: fija el entorno de shaders y cvars de los parches activos, anota
	// los no confirmados en pendiente.txt y devuelve las opciones de los parches firmados
	static synchronized String gameStarting()
	{
		// Before startup() there is no state, so no patch options are returned.
		if (root == null)
			return "";

		gameStarted = true;
		final StringBuilder options = new StringBuilder();
		final StringBuilder shaders = new StringBuilder();
		final StringBuilder cvars = new StringBuilder();
		final Set<String> confirm = new LinkedHashSet<>();
		// The loaded library is listed for confirmation here, because lib-only patches are skipped
		// by the loop below.
		if (loaded != null && !flag(loaded.id, "confirmado"))
			confirm.add(loaded.id);

		for (final Patch patch : patches)
		{
			// Only status "activo" counts, so a shader patch built for another build ("base") is
			// skipped whole, its config included.
			if (!"activo".equals(status(patch)) || (!patch.shaders && !patch.config))
				continue;

			if (patch.shaders)
			{
				// Folders are joined with ':' in list order, e.g. "/…/a/shaders:/…/b/shaders".
				if (shaders.length() > 0)
					shaders.append(':');
				shaders.append(new File(patch.dir, "shaders").getAbsolutePath());
			}

			if (patch.config)
				for (final String line : readLines(new File(patch.dir, "config/opciones.txt")))
				{
					final Matcher cvar = CVAR.matcher(line);
					final Matcher option = OPTION.matcher(line);
					// Cvar lines pass for any patch, because import already limited unsigned ones
					// to UNSIGNED_CVAR. Other OPTION lines come only from signed patches and are
					// joined with spaces, e.g. "FOO=1 BAR=2". Comment lines match neither pattern
					// and are dropped.
					if (cvar.matches())
					{
						if (cvars.length() > 0)
							cvars.append(',');
						cvars.append(cvar.group(1)).append('=').append(cvar.group(2));
					}
					else if (patch.signed && option.matches())
						options.append(' ').append(line);
				}

			if (!flag(patch.id, "confirmado"))
				confirm.add(patch.id);

			Log.i("xport", "patch " + patch.id + " " + patch.version + " applied to the game");
		}

		// An empty value unsets the variable, so a value left from an earlier start does not
		// remain.
		setEnvironment("XPORT_PATCH_SHADERS", shaders.toString());
		setEnvironment("XPORT_PATCH_CVARS", cvars.toString());

		final File pending = new File(root, "pendiente.txt");
		// pendiente.txt becomes the loaded library plus every applied patch not yet confirmed, in
		// that order; confirm() clears it once the game has run.
		if (confirm.isEmpty())
			pending.delete();
		else
			writeLines(pending, new ArrayList<>(confirm));

		return options.toString().trim();
	}

	// la librería que el disco pide no es la que corre: hace falta reiniciar
	static synchronized boolean restartNeeded()
	{
		// This compares object identity. load() points loaded at the fresh Patch when build and
		// libSize are unchanged, so reloading alone does not ask for a restart.
		return root != null && wantedLibrary() != loaded;
	}

	// hay parches a la espera de que el juego los confirme
	static synchronized boolean pending()
	{
		return root != null && new File(root, "pendiente.txt").isFile();
	}

	// el juego corrió: los parches de pendiente.txt quedan confirmados y sin fallos
	static synchronized void confirm()
	{
		final File pending = new File(root, "pendiente.txt");
		for (final String id : readLines(pending))
		{
			// Ids of patches deleted meanwhile are dropped.
			if (find(id) != null)
			{
				state.setProperty(id + ".confirmado", "1");
				state.setProperty(id + ".fallos", "0");
				Log.i("xport", "patch " + id + " confirmed: the game ran with it");
			}
		}
		pending.delete();
		save();
		writeList();
	}

	// importa un zip desde un Uri. Devuelve "import\t<nombre>" o "error\t<código>"
	static String importPatch(final Context context, final Uri from)
	{
		final File stage;
		// Only root is read under the lock; the long extraction below runs without it, so other
		// calls are not blocked. The lock is taken again only for the checks and the move.
		synchronized (Patches.class)
		{
			stage = new File(root, ".import");
		}
		try
		{
			// Clears anything left by an interrupted import.
			deleteTree(stage);
			if (stage.mkdirs() == false)
				throw new PatchException("carpeta");

			final Map<String, String> hashes = new HashMap<>();
			final Map<String, Long> sizes = new HashMap<>();
			// The trailing separator makes the prefix check reject sibling paths such as
			// ".import2/…".
			final String stageRoot = stage.getCanonicalPath() + File.separator;
			final byte[] buffer = new byte[65536];
			long total = 0;

			try (final InputStream raw = context.getContentResolver().openInputStream(from);
			     final ZipInputStream zip = new ZipInputStream(raw))
			{
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null)
				{
					final String path = entry.getName();
					if (entry.isDirectory())
						continue;

					// Any entry outside this fixed set of names refuses the whole zip.
					if (path.equals("manifest.json") == false && path.equals("manifest.sig") == false
						&& path.equals("lib/libgame.so") == false && path.equals("config/opciones.txt") == false
						&& SHADER.matcher(path).matches() == false)
						throw new PatchException("integridad");

					final File target = new File(stage, path);
					// The canonical path check stops names containing ".." from escaping the
					// stage, and a repeated entry name is refused.
					if (target.getCanonicalPath().startsWith(stageRoot) == false
						|| hashes.containsKey(path))
						throw new PatchException("integridad");

					target.getParentFile().mkdirs();
					final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
					long entryBytes = 0;
					try (final OutputStream out = new FileOutputStream(target))
					{
						int got;
						while ((got = zip.read(buffer)) > 0)
						{
							// The total runs across all entries, so the cap can trip midway
							// through any entry.
							total += got;
							entryBytes += got;
							if (total > MAX_BYTES)
								throw new PatchException("tamano");

							sha256.update(buffer, 0, got);
							out.write(buffer, 0, got);
						}
					}

					// Stored as lowercase hex and compared to the manifest ignoring case.
					hashes.put(path, hex(sha256.digest()));
					sizes.put(path, entryBytes);
				}
			}
			catch (final ZipException error)
			{
				throw new PatchException("zip");
			}

			final File jsonFile = new File(stage, "manifest.json");
			if (jsonFile.isFile() == false)
				throw new PatchException("manifest");

			final byte[] json = Files.readAllBytes(jsonFile.toPath());
			final Patch patch;
			try
			{
				// parse() checks the format and id; the signature is verified next on the same raw
				// bytes.
				patch = parse(new JSONObject(new String(json, StandardCharsets.UTF_8)), stage);
			}
			catch (final JSONException error)
			{
				throw new PatchException("manifest");
			}

			final File sigFile = new File(stage, "manifest.sig");
			if (sigFile.isFile())
			{
				// The signature covers the exact manifest bytes. A signature that fails refuses
				// the import instead of falling back to unsigned.
				if (verify(json, Files.readAllBytes(sigFile.toPath())) == false)
					throw new PatchException("firma");
				patch.signed = true;
			}

			// el manifiesto declara exactamente los ficheros del zip, con tamaño y huella
			final JSONArray list = new JSONObject(new String(json, StandardCharsets.UTF_8))
				.getJSONArray("files");
			final Set<String> declared = new LinkedHashSet<>();
			for (int i = 0; i < list.length(); i++)
			{
				final JSONObject file = list.getJSONObject(i);
				final String path = file.getString("path");
				declared.add(path);
				// Each declared path must have been extracted with the same size and hash; e.g.
				// declared size 1024 with 1000 extracted bytes gives "integridad".
				if (hashes.containsKey(path) == false
					|| sizes.get(path) != file.getLong("size")
					|| hashes.get(path).equalsIgnoreCase(file.getString("sha256")) == false)
					throw new PatchException("integridad");
			}

			// The reverse check: every extracted file except manifest.* must be declared, so the
			// two sets match.
			for (final String path : hashes.keySet())
				if (path.startsWith("manifest.") == false && declared.contains(path) == false)
					throw new PatchException("integridad");

			patch.lib = declared.contains("lib/libgame.so");
			patch.config = declared.contains("config/opciones.txt");
			for (final String path : declared)
				patch.shaders |= path.startsWith("shaders/");

			if (patch.lib == false && patch.config == false && patch.shaders == false)
				throw new PatchException("vacio");

			// Unsigned patches may carry only config.
			if (patch.signed == false && (patch.lib || patch.shaders))
				throw new PatchException("sin_firma");

			// las opciones se validan al importar
			if (patch.config)
				checkConfig(readLines(new File(stage, "config/opciones.txt")), patch.signed);

			// los shaders necesitan la build para la que se escribieron
			if (patch.shaders && patch.forBuild == 0)
				throw new PatchException("manifest");

			synchronized (Patches.class)	// el paquete debe ser el de esta app
			{
				// A manifest without "package" yields "", which never matches and is refused.
				if (context.getPackageName().equals(patchPackage(json)) == false)
					throw new PatchException("paquete");
				// The same checks as activation, so a library whose build is not above the APK's
				// is refused at import.
				final String reason = refusal(patch);
				if (reason != null)
					throw new PatchException(reason);

				// la librería queda de solo lectura
				if (patch.lib)
					new File(stage, "lib/libgame.so").setReadOnly();
			}

			synchronized (Patches.class)
			{
				// A re-import with the same id replaces the folder and resets confirmation,
				// failures and reason, so it starts unconfirmed.
				final File target = new File(root, patch.id);
				deleteTree(target);
				if (stage.renameTo(target) == false)
					throw new PatchException("mover");

				for (final String key : new String[] { "confirmado", "fallos", "motivo" })
					state.remove(patch.id + "." + key);
				state.setProperty(patch.id + ".fecha",
					new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT).format(new Date()));
				// enable() switches off other library patches; any older copy of this id is
				// excluded by the id check.
				enable(patch.id, patch.lib);

				// Moving the id to the end of "orden" makes it the newest. Saving comes before
				// load(), because load() rereads the state from disk.
				final List<String> order = order();
				order.remove(patch.id);
				order.add(patch.id);
				state.setProperty("orden", String.join(",", order));
				save();
				load();
				writeList();
			}

			Log.i("xport", "patch imported: " + patch.id + " " + patch.version + (patch.signed ? " (signed)" : " (unsigned)"));
			return "import\t" + patch.name;
		}
		catch (final PatchException error)
		{
			// The stage is removed on every failure path.
			deleteTree(stage);
			Log.w("xport", "patch import refused: " + error.getMessage());
			return "error\t" + error.getMessage();
		}
		catch (final JSONException error)
		{
			deleteTree(stage);
			Log.w("xport", "patch import refused: manifest: " + error);
			return "error\tmanifest";
		}
		catch (final Exception error)
		{
			deleteTree(stage);
			Log.w("xport", "patch import failed: " + error);
			// Any other failure, such as an I/O or security error, is reported as "zip".
			return "error\tzip";
		}
	}

	// on/off/del; deja lista.txt ya escrito
	static synchronized String action(final String what)
	{
		final String result = doAction(what);
		writeList();
		return result;
	}

	private static String doAction(final String what)
	{
		// what is "verb:id"; without ':' the whole string is taken as the id, the verb is empty
		// and the result is "error\tfalta".
		final Patch patch = find(what.substring(what.indexOf(':') + 1));
		final String verb = what.indexOf(':') < 0 ? "" : what.substring(0, what.indexOf(':'));
		if (patch == null)
			return "error\tfalta";

		if (verb.equals("on"))
		{
			final String reason = refusal(patch);
			if (reason != null)
				return "error\t" + reason;
			state.remove(patch.id + ".motivo");
			state.setProperty(patch.id + ".fallos", "0");	// lo pidió el usuario: de cero otra vez
			// Switches off other library patches, as at import.
			enable(patch.id, patch.lib);
			save();
			return "on\t" + patch.name;
		}

		if (verb.equals("off"))
		{
			// Switching off keeps confirmado and fallos.
			state.setProperty(patch.id + ".activo", "0");
			state.remove(patch.id + ".motivo");
			save();
			return "off\t" + patch.name;
		}

		if (verb.equals("del"))
		{
			deleteTree(patch.dir);
			// Deleting also drops the date; the saved state is reloaded so the patches list loses
			// this entry.
			for (final String key : new String[] { "activo", "confirmado", "fallos", "motivo", "fecha" })
				state.remove(patch.id + "." + key);

			final List<String> order = order();
			order.remove(patch.id);
			state.setProperty("orden", String.join(",", order));
			save();
			load();
			return "del\t" + patch.name;
		}

		return "error\tfalta";
	}

	// lista.txt: cabecera con la versión, la build y la librería cargada, avisos y un parche por línea
	static synchronized void writeList()
	{
		if (root == null)
			return;

		final StringBuilder data = new StringBuilder();
		final boolean restart = wantedLibrary() != loaded;
		// Header row: "#", APK version, APK build, loaded patch id or "-", and 1 when a restart is
		// needed.
		data.append("#\t").append(clean(apkVersion)).append('\t').append(apkBuild)
			.append('\t').append(loaded == null ? "-" : loaded.id).append('\t').append(restart ? 1 : 0).append('\n');
		for (final String line : notices)
			data.append("!\t").append(line.replace('\n', ' ')).append('\n');

		for (int i = patches.size() - 1; i >= 0; i--)	// el más nuevo arriba
		{
			final Patch patch = patches.get(i);
			final List<String> parts = new ArrayList<>();
			if (patch.lib)
				parts.add("lib");
			if (patch.shaders)
				parts.add("shaders");
			if (patch.config)
				parts.add("config");
			// Row columns: id, status, signed 0/1, comma list of parts, name, version, declared
			// bytes, import date (or the manifest's created), description.
			data.append(patch.id).append('\t').append(status(patch)).append('\t')
				.append(patch.signed ? 1 : 0).append('\t')
				.append(String.join(",", parts)).append('\t')
				.append(clean(patch.name)).append('\t').append(clean(patch.version)).append('\t')
				.append(patch.bytes).append('\t').append(clean(state.getProperty(patch.id + ".fecha", patch.created))).append('\t')
				.append(clean(patch.description)).append('\n');
		}

		root.mkdirs();
		writeAtomically(new File(root, "lista.txt"), data.toString().getBytes(StandardCharsets.UTF_8));
	}

	// estado del parche para lista.txt
	private static String status(final Patch patch)
	{
		// The first check that matches wins, in the same order as refusal().
		if (patch.gpu != null && !patch.gpu.equals("all") && !patch.gpu.equals(gpuFamily()))
			return "gpu";
		if (patch.minApi > Build.VERSION.SDK_INT)
			return "api";
		if (patch.lib && patch.abi != ABI)
			return "abi";
		// The build must be strictly greater; e.g. an APK at build 118 makes a patch at build 118
		// "obsoleto".
		if (patch.lib && patch.build <= apkBuild)
			return "obsoleto";

		final boolean on = flag(patch.id, "activo");
		// For library patches the flag and the running library can differ until restart: on but
		// not loaded gives reiniciar-on, off but loaded gives reiniciar-off.
		if ((patch.lib && on != (loaded == patch)) && on)
			return "reiniciar-on";		// encendido y el juego todavía no lo carga
		if ((patch.lib && on != (loaded == patch)) && !on)
			return "reiniciar-off";		// apagado pero sigue cargado
		if (!on)
		{
			// Only "fallo" and "carga" are shown; an "off" action removes motivo, so the patch
			// shows "desactivado".
			final String reason = state.getProperty(patch.id + ".motivo", "");
			return reason.equals("fallo") || reason.equals("carga") ? reason : "desactivado";
		}

		// los shaders solo valen para la build para la que se escribieron
		if (patch.shaders && patch.forBuild != loadedBuild)
			return "base";

		return "activo";
	}

	// por qué este parche no puede cargar AHORA; null si puede
	private static String refusal(final Patch patch)
	{
		if (patch.gpu != null && !patch.gpu.equals("all") && !patch.gpu.equals(gpuFamily()))
			return "gpu";
		if (patch.minApi > Build.VERSION.SDK_INT)
			return "api";
		if (patch.lib && patch.abi != ABI)
			return "abi";
		if (patch.lib && patch.build <= apkBuild)
			return "obsoleto";

		return null;
	}

	// el parche activo que gana (build MAYOR); null -> corre la librería del APK
	private static Patch wantedLibrary()
	{
		// Strict '>' keeps the earlier patch in list order when builds tie.
		Patch newest = null;
		for (final Patch patch : patches)
			if (patch.lib && flag(patch.id, "activo") && refusal(patch) == null && (newest == null || patch.build > newest.build))
				newest = patch;

		return newest;
	}

	// encender un parche de librería apaga a los otros de librería (no pueden correr juntos)
	private static void enable(final String id, final boolean lib)
	{
		if (lib)
			for (final Patch patch : patches)
				if (patch.lib && !patch.id.equals(id))
					state.setProperty(patch.id + ".activo", "0");

		state.setProperty(id + ".activo", "1");
	}

	// el disco a la memoria: estado.properties + un manifest.json por carpeta
	private static void load()
	{
		// In-memory state is replaced from disk, so callers save() before calling load().
		patches.clear();
		state.clear();
		final File statefile = new File(root, "estado.properties");
		if (statefile.isFile())
			try (final InputStream in = new FileInputStream(statefile))
			{
				state.load(in);
			}
			catch (final IOException error)
			{
				Log.w("xport", "patches: state unreadable: " + error);
			}

		// listFiles() returns null when the folder does not exist, which leaves no patches.
		final File[] dirs = root.listFiles();
		final Map<String, Patch> found = new HashMap<>();
		if (dirs != null)
			for (final File dir : dirs)
				if (dir.isDirectory() && dir.getName().startsWith(".") == false)
					try
					{
						final byte[] json = Files.readAllBytes(new File(dir, "manifest.json").toPath());
						final Patch patch = parse(new JSONObject(new String(json, StandardCharsets.UTF_8)), dir);
						// A manifest whose id differs from its folder name is ignored.
						if (patch.id.equals(dir.getName()))	// carpeta con otro id: no cuenta
						{
							// After import, the parts are taken from files present on disk, not
							// from the manifest list.
							patch.signed = new File(dir, "manifest.sig").isFile();
							patch.lib = new File(dir, "lib/libgame.so").isFile();
							patch.shaders = new File(dir, "shaders").isDirectory();
							patch.config = new File(dir, "config/opciones.txt").isFile();
							found.put(patch.id, patch);
						}
					}
					catch (final Exception error)
					{
						Log.w("xport", "patches: " + dir.getName() + " unreadable: " + error);
					}

		// el orden manda; lo que no consta va al final
		for (final String id : order())
		{
			final Patch patch = found.remove(id);
			if (patch != null)
				patches.add(patch);
		}
		patches.addAll(found.values());
		final List<String> all = new ArrayList<>();
		for (final Patch patch : patches)
			all.add(patch.id);
		// "orden" is rewritten only in memory, without stale ids; the next save() stores it.
		state.setProperty("orden", String.join(",", all));

		if (loaded != null)	// refrescar loaded si sigue siendo el mismo parche (misma build y tamaño de lib)
		{
			final Patch current = find(loaded.id);
			if (current != null && current.build == loaded.build && current.libSize == loaded.libSize)
				loaded = current;
		}
	}

	private static void save()
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			state.store(out, "Patches.java");
		}
		catch (final IOException error)
		{
			// On failure the file on disk stays as it was.
			return;
		}
		root.mkdirs();
		writeAtomically(new File(root, "estado.properties"), out.toByteArray());
	}

	// manifest.json a Patch: format 1, id con forma, tipos. La firma la comprueba quien importa.
	private static Patch parse(final JSONObject json, final File dir) throws JSONException, PatchException
	{
		// Anything other than format 1, including a missing format, is refused as "formato".
		if (json.optInt("format", 0) != 1)
			throw new PatchException("formato");

		final Patch patch = new Patch();
		patch.id = json.getString("id");
		if (ID.matcher(patch.id).matches() == false)
			throw new PatchException("manifest");

		patch.name = json.optString("name", patch.id);
		patch.version = json.optString("version", "");
		patch.description = json.optString("description", "");
		patch.gpu = json.optString("gpu", "all");
		patch.created = json.optString("created", "");
		patch.abi = json.optInt("abi", 0);
		patch.minApi = json.optInt("min_api", 0);
		patch.build = json.optLong("build", 0);
		patch.forBuild = json.optLong("for_build", 0);
		patch.dir = dir;

		final JSONArray files = json.optJSONArray("files");
		for (int i = 0; files != null && i < files.length(); i++)
		{
			final JSONObject file = files.getJSONObject(i);
			// Declared sizes add up to bytes; an entry without a size adds 0.
			patch.bytes += file.optLong("size", 0);
			// el tamaño declarado de la librería es el que comprueba startup()
			if (file.optString("path").equals("lib/libgame.so"))
				patch.libSize = file.optLong("size", -1);
		}

		return patch;
	}

	// package del manifiesto; "" si no lo declara
	private static String patchPackage(final byte[] manifest) throws JSONException
	{
		return new JSONObject(new String(manifest, StandardCharsets.UTF_8)).optString("package", "");
	}

	/**
	 * Needs at least one line that is neither blank nor a comment. Signed patches allow any CVAR
	 * line, or an OPTION whose name is not XPORT_NATIVE_LIB_DIR and does not start with
	 * XPORT_PATCH_. Unsigned patches allow only xnative_ cvars; e.g. "cvar r_mode=2" passes only
	 * when signed.
	 */
	private static void checkConfig(final List<String> lines, final boolean signed) throws PatchException
	{
		int count = 0;
		for (final String raw : lines)
		{
			final String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;

			count++;
			if (signed ? CVAR.matcher(line).matches() : UNSIGNED_CVAR.matcher(line).matches())
				continue;

			final Matcher option = OPTION.matcher(line);
			if (signed && option.matches()
				&& option.group(1).startsWith("XPORT_PATCH_") == false
				&& option.group(1).equals("XPORT_NATIVE_LIB_DIR") == false)
				continue;

			throw new PatchException("opciones");
		}

		if (count == 0)
			throw new PatchException("opciones");
	}

	private static boolean verify(final byte[] manifest, final byte[] sig)
	{
		// Each key is tried in turn; the first that verifies is enough.
		for (final String base64 : KEYS)
			try
			{
				final PublicKey key = KeyFactory.getInstance("EC")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
				final Signature verifier = Signature.getInstance("SHA256withECDSA");
				verifier.initVerify(key);
				verifier.update(manifest);
				if (verifier.verify(sig))
					return true;
			}
			catch (final Exception error)
			{	// clave rota o algoritmo ausente: se prueba la siguiente
				Log.w("xport", "patch signature check: " + error);
			}

		return false;
	}

	private static void readApkBuild(final Context context)
	{
		// If the asset is missing or unreadable the build stays 0, so any library patch with build
		// 1 or more counts as newer.
		apkBuild = 0;
		try (final InputStream in = context.getAssets().open("build.txt"))
		{
			final Properties build = new Properties();
			build.load(in);
			apkBuild = Long.parseLong(build.getProperty("build", "0").trim());
		}
		catch (final IOException | NumberFormatException error)
		{
			Log.w("xport", "no assets/build.txt: " + error);
		}
	}

	private static String gpuFamily()
	{
		// Detected by the presence of the device node; the result is compared with the manifest's
		// "gpu".
		if (new File("/dev/kgsl-3d0").exists())
			return "adreno";
		if (new File("/dev/mali0").exists())
			return "mali";

		return "other";
	}

	private static Patch find(final String id)
	{
		for (final Patch patch : patches)
			if (patch.id.equals(id))
				return patch;

		return null;
	}

	private static boolean flag(final String id, final String key)
	{
		// Only the exact value "1" counts as set; a missing key is false.
		return "1".equals(state.getProperty(id + "." + key));
	}

	private static int number(final String key)
	{
		try
		{
			// A missing or malformed value reads as 0.
			return Integer.parseInt(state.getProperty(key, "0"));
		}
		catch (final NumberFormatException error)
		{
			return 0;
		}
	}

	private static List<String> order()
	{
		final List<String> list = new ArrayList<>();
		// Empty pieces and repeated ids are dropped, keeping the first occurrence.
		for (final String id : state.getProperty("orden", "").split(","))
			if (id.isEmpty() == false && list.contains(id) == false)
				list.add(id);

		return list;
	}

	private static void setEnvironment(final String key, final String value)
	{
		try
		{
			if (value.isEmpty())
				Os.unsetenv(key);
			else
				Os.setenv(key, value, true);
		}
		catch (final ErrnoException error)
		{	// sin el env no hay parches, pero la app sigue
			Log.w("xport", "patches: " + key + " not set: " + error);
		}
	}

	// lista.txt se parsea por "\t" / "\n"; los textos del manifiesto no pueden llevarlos
	private static String clean(final String value)
	{
		return value == null ? "" : value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
	}

	private static String hex(final byte[] digest)
	{
		final StringBuilder out = new StringBuilder();
		// Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters.
		for (final byte item : digest)
			out.append(String.format(Locale.ROOT, "%02x", item & 0xFF));

		return out.toString();
	}

	private static List<String> readLines(final File file)
	{
		final List<String> lines = new ArrayList<>();
		try
		{
			// Each line is trimmed, which also removes '\r', and blank lines are dropped.
			for (final String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n"))
				if (line.trim().isEmpty() == false)
					lines.add(line.trim());
		}
		catch (final IOException error)
		{	// un fichero ausente se lee como vacío
		}

		return lines;
	}

	private static void writeLines(final File file, final List<String> lines)
	{
		// Every line, the last one included, ends with '\n'.
		writeAtomically(file, (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	// se escribe a un temporal y se renombra: una escritura cortada no deja el fichero a medias
	private static void writeAtomically(final File file, final byte[] data)
	{
		// The temporary file sits in the same folder so the rename stays within one file system.
		final File tmp = new File(file.getParentFile(), "." + file.getName() + ".tmp");
		try (final FileOutputStream out = new FileOutputStream(tmp))
		{
			out.write(data);
			// The data reaches the disk before the rename makes it visible.
			out.getFD().sync();
		}
		catch (final IOException error)
		{
			Log.w("xport", "patches: " + file + " not written: " + error);
			return;
		}

		// If the rename fails, the previous file stays in place.
		if (tmp.renameTo(file) == false)
			Log.w("xport", "patches: " + file + " not replaced");
	}

	/**
	 * Recurses into children first; listFiles() is null for plain files and missing paths, so
	 * those are just deleted. Failed deletions are ignored.
	 */
	static void deleteTree(final File node)
	{
		final File[] children = node.listFiles();
		if (children != null)
			for (final File child : children)
				deleteTree(child);

		node.delete();
	}
}
