package com.galtetix.ea.accessserver.common;

import com.galtetix.ea.accessserver.resources.Messages;

import java.net.JarURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class AccessManifest {

	public final static String UNDEFINED = "undefined";

	private final static String IMPL_VERSION = Attributes.Name.IMPLEMENTATION_VERSION.toString();

	private final static String IMPL_BUILD_NO = "Implementation-BuildNo";

	private final static String COPYRIGHT = "Copyright";

	protected Attributes m_Attributes = null;

	protected String m_ManifestFailureReason = null;

	protected String m_Version = null;

	protected String m_BuildNo = null;

	protected String m_Copyright = null;

	/**
	 * Loads the manifest attributes of the jar that holds the given object's
	 * class.
	 * 
	 * @param Object
	 *            p_ClsForManifest class to load manifest for - can be null
	 *            (then it loads for current class)
	 */
	public AccessManifest(Object p_ClsForManifest) {
		// A null argument makes the jar of this object's own class the one whose manifest is read.
		if (p_ClsForManifest == null)
			p_ClsForManifest = this;
		// Attributes must be loaded before the three reads below. If loading fails, each field
		// holds "" rather than null.
		m_Attributes = loadManifestMainAttributes(p_ClsForManifest);
		m_Version = getManifestAttribute(IMPL_VERSION);
		m_BuildNo = getManifestAttribute(IMPL_BUILD_NO);
		m_Copyright = getManifestAttribute(COPYRIGHT);
	}

	/**
	 * This function will response to getBuildNo request after loading has been
	 * done
	 * 
	 * @return String buildno value previously loaded from the manifest
	 */
	public String getBuildNo() {
		// The fallback is stored in the field, so later calls return it directly.
		if (m_BuildNo.equals("")) {
			// the failure to load buildNo means we are running in development
			// environment
			m_BuildNo = "DEVELOPMENT";
		}

		return m_BuildNo;
	}

	/**
	 * This function will return the manifest value for the token specified
	 * 
	 * @return String value of token if token found, else blank string
	 */
	public String getManifestAttribute(String name) {
		String value = null;

		if (m_Attributes != null) {
			value = m_Attributes.getValue(name);
		}

		// A missing attribute and a missing manifest both give "", never null. getVersion and
		// getBuildNo rely on this to detect a development run.
		if (value == null) {
			value = "";
		}

		return value;
	}

	/**
	 * This function will response to getVersion request after loading has been
	 * done
	 * 
	 * @return String version value previously loaded from the manifest
	 */
	public String getVersion() {
		if (m_Version.equals("")) {
			// the failure to load version means we are running in development
			// environment
			m_Version = "11.3.3";
		}
		return m_Version;
	}

	/**
	 * This function will load the manifest and return the attributes to this
	 * instance
	 * 
	 * @return Attributes respresents the manifest main attributes
	 */
	public Attributes loadManifestMainAttributes(Object p_ClsForManifest) {
		Attributes attributes = null;
		String className = null;
		String fakeResource = null;
		String url = null;
		JarURLConnection jarConnection = null;
		URL realUrl = null;
		Manifest manifest = null;
		int index = 0;

		className = p_ClsForManifest.getClass().getName();
		// The resource name is the simple class name plus ".class", resolved against the class's
		// own package; "com.x.Foo" gives "Foo.class". With no package, lastIndexOf returns -1, so
		// the whole name is kept.
		fakeResource = className.substring(className.lastIndexOf('.') + 1, className.length()) + ".class";

		// Use the class name to get the location in a jar file
		url = (p_ClsForManifest.getClass().getResource(fakeResource)).toString();

		// If this class is unpackaged (not a jar file) we will not get a jar
		// file name, so
		// return null - manifest data will not be loaded.
		index = url.indexOf('!');
		// No '!' means the class was loaded from a directory rather than a jar. Attributes stay
		// null, so every attribute then reads as "".
		if (index == -1) {
			if (Log.isLoggingEnabled()) {
				Log.write("Manifest.loadManifestMainAttributes:cannot load manifest - not running from jarfile");
			}
			// return an error that we are not running from a jarfile
			m_ManifestFailureReason = "Error: not running from jarfile";
			return null;
		}

		// construct the jar file spec:
		try {
			// A jar URL looks like "jar:file:/path/app.jar!/com/x/Foo.class". Cutting at '!' and
			// adding "!/" points at the jar root, whose connection returns the manifest.
			realUrl = new URL(url.substring(0, index) + "!/");
			jarConnection = (JarURLConnection) realUrl.openConnection();
		} catch (Exception e) {
			Log.write("Manifest.loadManifestMainAttributes:cannot load manifest - error connecting to jarfile", e);
			// return a parsing error
			m_ManifestFailureReason = "Error: cannot connect to jarfile";
			return null;
		}

		// Get the handler to the jar
		try {
			manifest = jarConnection.getManifest();
		} catch (Exception e) {
			Log.write("Manifest.loadManifestMainAttributes:cannot load manifest - error reading manifest from jar connection", e);
			// return a parsing error
			m_ManifestFailureReason = "Error: cannot get manifest from jar connection";
			return null;
		}

		// Get all the attributes for the manifest
		try {
			// If the jar has no manifest, getManifest returns null. The exception raised here is
			// then caught and recorded as a failure to load attributes.
			attributes = manifest.getMainAttributes();
		} catch (Exception e) {
			Log.write("Manifest.loadManifestMainAttributes:Exception getting manifest attributes", e);
			// return a parsing error
			m_ManifestFailureReason = "Error: cannot load attributes";
			return null;
		}

		return attributes;
	}

	public static String getVersionString() {
		AccessManifest manifest = new AccessManifest(null);
		// With no manifest this gives "11.3.3.DEVELOPMENT": the fallback version plus the fallback
		// build number.
		return manifest.getVersion() + "." + manifest.getBuildNo();
	}

	public static void main(String[] args) {
		AccessManifest manifest = new AccessManifest(null);
		System.out.println(Messages.getString("PRODUCT_NAME"));
		Object[] messageArguments = { manifest.getVersion() + "." + manifest.getBuildNo() };
		MessageFormat formatter = new MessageFormat("");
		// The combined version string is passed as argument {0} of the PRODUCT_VERSION pattern.
		formatter.applyPattern(Messages.getString("PRODUCT_VERSION"));
		System.out.println(formatter.format(messageArguments));
	}

}
