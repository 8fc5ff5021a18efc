/*
 * Holds one catalog entry for a direct update, built only if every field passes the constructor's
 * checks, which throw IllegalArgumentException with a message in Spanish. isNewer decides whether
 * the entry is worth offering, and verifyArchive compares metadata read from the downloaded
 * archive against this entry and against the installed app's signing digest.
 */
package com.melnevel.app;

import java.net.URI;

final class UpdateSpec {
	static final String CATALOG = "https://pos-vendor.example/downloads/android-latest.json";
	static final long MAX_BYTES = 50_000_000L;

	final String packageName, versionName, url, sha256;
	final long versionCode, bytes;
	final int minSdk;

	UpdateSpec(String channel, String packageName, long versionCode,
		String versionName, String url, String sha256, long bytes, int minSdk) {
		require("direct".equals(channel), "Canal no válido");
		require("com.melnevel.app".equals(packageName), "Aplicación no válida");
		require(versionCode > 0 && versionCode <= 2_100_000_000L, "Versión no válida");
		// Three dot-separated numeric parts of one to six digits each, e.g. 1.20.3; 1.2 or v1.2.3
		// are rejected.
		require(versionName != null && versionName.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}"),
			"Nombre de versión no válido");
		// The URL must equal the fixed prefix plus this version name and .apk, so the catalog
		// cannot point the download anywhere else.
		String canonical = "https://pos-vendor.example/downloads/Vertexly-"
			+ versionName + ".apk";
		require(url != null && url.equals(canonical), "Dirección no permitida");
		URI parsed = URI.create(url);
		require(parsed.getUserInfo() == null && parsed.getQuery() == null
			&& parsed.getFragment() == null, "Dirección no permitida");
		require(sha256 != null && sha256.matches("[a-f0-9]{64}"), "Huella no válida");
		require(bytes > 0 && bytes <= MAX_BYTES && minSdk >= 24 && minSdk <= 100,
			"Tamaño o compatibilidad no válidos");
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.url = url;
		this.sha256 = sha256;
		this.bytes = bytes;
		this.minSdk = minSdk;
	}

	boolean isNewer(long installedVersion, int androidApi) {
		return versionCode > installedVersion && minSdk <= androidApi;
	}

	static void verifyArchive(UpdateSpec expected, String packageName, long versionCode,
		String versionName, int minSdk, int targetSdk, int requiredTargetSdk,
		boolean debuggable, String signingSha256, String installedSigningSha256, int androidApi) {
		require(expected.packageName.equals(packageName), "El archivo pertenece a otra aplicación");
		require(expected.versionCode == versionCode && expected.versionName.equals(versionName),
			"La versión no coincide");
		// The archive's minSdk must match the catalog value exactly, not merely be lower.
		require(minSdk == expected.minSdk && minSdk <= androidApi && targetSdk >= requiredTargetSdk,
			"Android no es compatible con esta actualización");
		require(!debuggable, "No se instala una versión de pruebas");
		// The archive must carry the same signing digest as the installed app and also equal the
		// one fixed publishing digest.
		require(signingSha256 != null && signingSha256.equals(installedSigningSha256),
			"La firma no corresponde a tu aplicación");
		require("cd1223693f60228f03ebe439cedf9612cfaef482a0b93d3e453f2eca49b4c8c7".equals(signingSha256),
			"Firma de publicación no reconocida");
	}

	static void require(boolean condition, String message) {
		if (!condition) throw new IllegalArgumentException(message);
	}
}
