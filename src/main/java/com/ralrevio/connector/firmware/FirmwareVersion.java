/*
 * Holds one entry of the firmware list the update server returns, and turns the server's JSON into
 * a sorted list of these entries. fromJson tolerates trailing commas, skips elements that lack
 * required fields, and sorts the rest by version name segment by segment. Each entry derives a
 * download URL prefix and a local file path from its directory, name, vendor and shortened
 * version. It also answers whether a device's reported version string matches it by name or by
 * numeric code.
 */
package com.ralrevio.connector.firmware;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.Convert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata of a firmware version as returned from the firmware update server
 */
public class FirmwareVersion {
	
	private static Logger log = new Logger("FirmwareVersion");
	
	public enum FirmwareFileType {
		BIN,
		WFFIRMWARE
	}
	
	private final String name;
	private final String directory;
	private final String vendor;
	@NonNull
	private final String version;			// version name, a four-part name loses its first part
	private final int versionCode;			// simple version, or -1
	private final String comment;
	
	private final boolean currentVersion;
	private final boolean betaVersion;
	
	@Nullable
	private final String password;
	
	private final String downloadUrlPrefix;

	private FirmwareVersion(String firmware_name,
							String firmware_directory,
							String firmware_vendor,
							@NonNull String firmware_version,
							int firmware_version_simple,
							String firmware_comment,
							boolean firmware_current_version,
							boolean firmware_beta_version,
							@Nullable String firmware_password) {
		this.name = firmware_name.trim();
		this.directory = firmware_directory.trim();
		this.vendor = firmware_vendor.trim();
		this.version = stripVersionPrefix(firmware_version);
		this.versionCode = firmware_version_simple;
		this.comment = firmware_comment.trim();
		this.currentVersion = firmware_current_version;
		this.betaVersion = firmware_beta_version;
		this.password = firmware_password;
		
		this.downloadUrlPrefix = "http://update.vendor.example" 
				+ "/" + this.directory 
				+ "/" + this.name 
				+ "_" + this.vendor
				+ "." + this.version;
	}
	
	public String getComment() {
		return comment;
	}

	public String getDirectory() {
		return directory;
	}
	
	/**
	 * @return the local file for the firmware of the given type
	 */
	public File getDownloadFile(Context context, FirmwareFileType firmwareFileType){
		final String dataDir = context.getApplicationInfo().dataDir;
		StringBuilder sb = new StringBuilder();
		// The path mirrors the server layout: the data directory, then
		// directory/name_vendor.version, then the extension for the file type.
		sb.append(dataDir).append("/");
		sb.append(directory).append("/");
		sb.append(name).append("_");
		sb.append(vendor).append(".");
		sb.append(version);

		switch (firmwareFileType) {
			case BIN:
				sb.append(".bin");
				break;
			case WFFIRMWARE:
				sb.append(".WFFirmware");
				break;
			default:
				throw new AssertionError("Unexpected enum constant " + firmwareFileType);
		}

		File f = new File(sb.toString());
		// Directory and name come from the server, so a value such as .. could resolve outside the
		// data directory; in that case a SecurityException is thrown instead of returning the
		// file.
		if (!isInsideDirectory(new File(dataDir), f)) {
			throw new SecurityException("Firmware file is outside the data directory: " + f);
		}
		return f;
	}

	private static boolean isInsideDirectory(File base, File file) {
		try {
			final String basePath = base.getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			// The separator is appended before the prefix test so a sibling such as data2 does not
			// pass as inside data; an IOException while resolving either path counts as outside.
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	

	/**
	 * @return the URL to get the firmware file of the given type from the server
	 */
	public String getDownloadUrl(FirmwareFileType firmwareFileType){
		String fileUrl = null;

		switch (firmwareFileType) {
			case BIN:
				fileUrl = downloadUrlPrefix+".bin";
				break;
			case WFFIRMWARE:
				fileUrl = downloadUrlPrefix+".WFFirmware";
				break;
			default:
				throw new AssertionError("Unexpected enum constant " + firmwareFileType);
		}
		return fileUrl;
	}
	
	public String getName() {
		return name;
	}

	public String getVendor() {
		return vendor;
	}
	
	@NonNull
	public String getVersion() {
		return version;
	}
	
	public int getVersionCode() {
		return versionCode;
	}
	
	/**
	 * Example: an entry with name 1.4.7 and code 147 matches both 1.4.7 and 147, but not 1.4. An
	 * entry with code -1 matches only by name, and input that Convert.toInt, given -1 as default,
	 * yields -1 for never matches by code.
	 */
	public boolean matches(@NonNull String versionNameOrCode) {
		
		// match on the version name, else on the simple version code
		if (version.equals(versionNameOrCode)) {
			return true;
		}
		
		if (versionCode == -1) {
			return false;
		}
		
		int versionCodeOrNameInt = Convert.toInt(versionNameOrCode, -1);
		
		if (versionCodeOrNameInt == -1) {
			return false;
		}
		
		return (versionCodeOrNameInt == versionCode);
	}
	
	@NonNull
	private static String stripVersionPrefix(@NonNull String version) {
		String[] parts = version.split("\\.");
		return parts.length == 4 ? parts[1] + "." + parts[2] + "." + parts[3] : version;
	}

	public boolean isBetaVersion() {
		return betaVersion;
	}
	
	public boolean isCurrentVersion() {
		return currentVersion;
	}

	@Override
	public String toString() {
		return "FirmwareVersion [mName=" + name + 
				", mDirectory=" + directory + 
				", mVendor=" + vendor + 
				", mVersionName=" + version + 
				", mComment=" + comment + 
				", mIsCurrentVersion=" + currentVersion + 
				", mIsBetaVersion=" + betaVersion + 
				"]";
	}
	
	/**
	 * @return the versions sorted by version name, or null if the JSON array could not be parsed
	 */
	@Nullable
	public static List<FirmwareVersion> fromJson(String json) {
		
		// drop trailing commas before closing braces and brackets
		json = json.replaceAll(",\\s*?\\}", "\\}");
		// Both passes together remove any comma followed only by whitespace before a closing brace
		// or bracket, so [{a:1,},] becomes [{a:1}].
		json = json.replaceAll(",\\s*?\\]", "\\]");
		
		List<FirmwareVersion> ret = null;
		
		try {
			
			// If the whole text fails to parse, the outer catch leaves ret null and the method
			// returns null; an empty array gives an empty list.
			JSONArray jsonArray = new JSONArray(json);
			
			ret = new ArrayList<>();
			
			for (int ii = 0; ii < jsonArray.length(); ii++) {
				
				try {
				
					// Each element is parsed on its own: a missing name, directory, vendor,
					// version or comment makes getString throw, which skips only that element.
					JSONObject jsonObject = jsonArray.getJSONObject(ii);
					
					String name = jsonObject.getString("firmware_name");
					String directory = jsonObject.getString("firmware_directory");
					String vendor = jsonObject.getString("firmware_vendor");
					String version = jsonObject.getString("firmware_version");
					String comment = jsonObject.getString("firmware_comment");
					
					// Optional fields take defaults: code -1, both flags false, password null.
					int versionCode = jsonObject.optInt("firmware_version_simple", -1);
					
					boolean current = jsonObject.has("firmware_current_version") ? jsonObject.getBoolean("firmware_current_version") : false;
					boolean beta = jsonObject.has("firmware_beta_version") ? jsonObject.getBoolean("firmware_beta_version") : false;
					
					String password = jsonObject.has("firmware_password") ? jsonObject.getString("firmware_password") : null;
					
					FirmwareVersion mFirmwareVersion = new FirmwareVersion(name, 
							directory, vendor, version, 
							versionCode,
							comment,
							current,
							beta,
							password);
					
					ret.add(mFirmwareVersion);
				
				} catch (JSONException e) {
					log.e("fromJson failed to parse JSON element", e.getMessage());
					e.printStackTrace();
				}
			}

			// Sorting ascending is what makes the checker's first-match lookups pick the lowest
			// matching version.
			Collections.sort(ret, new Comparator<FirmwareVersion>() {
				@Override
				public int compare(FirmwareVersion lhs, FirmwareVersion rhs) {
					return compareVersions(lhs, rhs);
				}
				// Segments compare as numbers when both parse as non-negative, else as text, so
				// 1.10 sorts after 1.9. When one name is a prefix of the other the shorter comes
				// first, so 1.2 sorts before 1.2.1.
				public int compareVersions(FirmwareVersion lhs, FirmwareVersion rhs) {
					String[] l = lhs.getVersion().split("\\.");
					String[] r = rhs.getVersion().split("\\.");
					for (int i = 0; i < Math.min(l.length, r.length); i++) {
						int a = Convert.toInt(l[i], -1);
						int b = Convert.toInt(r[i], -1);
						int c = (a >= 0 && b >= 0) ? Integer.compare(a, b) : l[i].compareTo(r[i]);
						if (c != 0) {
							return c;
						}
					}
					return Integer.compare(l.length, r.length);
				}
			});

		} catch (JSONException e) {
			log.e("fromJson failed to parse JSON array", e.getMessage());
			e.printStackTrace();
		}
		
		return ret;
	}
}
