package com.galtetix.ea.online;

import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class EAManifest{
	public static final String UNDEFINED = "undefined";

	private static final String APPLICATION_CLASS = "ApplicationClass";

	private static final String IMPL_VERSION = Attributes.Name.IMPLEMENTATION_VERSION.toString();
	private static final String IMPL_BUILD_NO = "Implementation-BuildNo";
	private static final String COPYRIGHT = "Copyright";
	private static final String IMPL_VENDOR = Attributes.Name.IMPLEMENTATION_VENDOR.toString();
	private static final String IMPL_VENDOR_ID = "Implementation-Vendor-Id";
	private static final String IMPL_TITLE = Attributes.Name.IMPLEMENTATION_TITLE.toString();
	private static final String SPL_PROD_NAME = "SplashScreenProductName";
	private static final String SPL_PROD_VERSION = "SplashScreenVersion";
	private static final String SPL_COPYRIGHT_YEAR = "SplashScreenCopyRightYear";

	protected Attributes m_Attributes = null;
	protected String m_ManifestFailureReason = null;
	protected String m_ApplClassToLoad = null;
	protected String m_Version = null;
	protected String m_BuildNo = null;
	protected String m_Copyright = null;
	protected String m_Vendor = null;
	protected String m_VendorId = null;
	protected String m_Product = null;
	protected String m_SpScnProdName = null;
	protected String m_SpScnVersion = null;
	protected String m_SpScnCopyRightYear = null;

    /**
     * Class constructor. Loads the Manifest from the jar
     */
	public EAManifest(Object pClsForManifest) {
		this.m_Attributes = loadManifestMainAttributes(pClsForManifest);

		this.m_ApplClassToLoad = getManifestAttribute(APPLICATION_CLASS);
		this.m_Version = getManifestAttribute(IMPL_VERSION);
		this.m_BuildNo = getManifestAttribute(IMPL_BUILD_NO);
		this.m_Copyright = getManifestAttribute(COPYRIGHT);
		this.m_Vendor = getManifestAttribute(IMPL_VENDOR);
		this.m_VendorId = getManifestAttribute(IMPL_VENDOR_ID);
		this.m_Product = getManifestAttribute(IMPL_TITLE);
		this.m_SpScnProdName = getManifestAttribute(SPL_PROD_NAME);
		this.m_SpScnVersion = getManifestAttribute(SPL_PROD_VERSION);
		this.m_SpScnCopyRightYear = getManifestAttribute(SPL_COPYRIGHT_YEAR);
	}

	/**
	 * @return Returns the m_ApplClassToLoad, or ""
	 */
	public String getApplClassToLoad() {
		return m_ApplClassToLoad;
	}
	
	/**
	 * @return Returns the m_BuildNo, or UNDEFINED
	 */
	public String getBuildNo() {
		if (m_BuildNo.equals("")) {
			m_BuildNo = UNDEFINED;
		}
		return m_BuildNo;
	}
	/**
	 * @return Returns the m_Copyright, or UNDEFINED
	 */
	public String getCopyright() {
		if (m_Copyright.equals("")) {
			m_Copyright = UNDEFINED;
		}
		return m_Copyright;
	}
	
	/**
	 * @param name Manifest attribute name.
	 * @return The atribute, or "". If <code>m_Attributes</code> is null, return "".
	 */
	public String getManifestAttribute(String name) {
		String value = null;
		if (m_Attributes != null) {
			value = this.m_Attributes.getValue(name);
		}
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * @return Returns the m_Product, or UNDEFINED
	 */
	public String getProduct() {
		if (m_Product.equals("")) {
			m_Product = UNDEFINED;
		}
		return m_Product;
	}
	
	/**
	 * @return Returns the m_SpScnCopyRightYear, or UNDEFINED
	 */
	public String getSpScnCopyRightYear() {
		if (m_SpScnCopyRightYear.equals("")) {
			m_SpScnCopyRightYear = UNDEFINED;
		}
		return m_SpScnCopyRightYear;
	}
	
	/**
	 * @return Returns the m_SpScnProdName, or UNDEFINED
	 */
	public String getSpScnProdName() {
		if (m_SpScnProdName.equals("")) {
			m_SpScnProdName = UNDEFINED;
		}
		return m_SpScnProdName;
	}
	
	/**
	 * @return Returns the m_SpScnVersion, or UNDEFINED
	 */
	public String getSpScnVersion() {
		if (m_SpScnVersion.equals("")) {
			m_SpScnVersion = UNDEFINED;
		}
		return m_SpScnVersion;
	}
	
	/**
	 * @return Returns the m_Vendor, or UNDEFINED
	 */
	public String getVendor() {
		if (m_Vendor.equals("")) {
			m_Vendor = UNDEFINED;
		}
		return m_Vendor;
	}
	
	/**
	 * @return Returns the m_VendorId, or UNDEFINED
	 */
	public String getVendorId() {
		if (m_VendorId.equals("")) {
			m_VendorId = UNDEFINED;
		}
		return m_VendorId;
	}
	
	/**
	 * @return Returns the m_Version, or UNDEFINED
	 */
	public String getVersion() {
		if (m_Version.equals("")) {
			m_Version = UNDEFINED;
		}
		return m_Version;
	}
	
    /**
     * Tries to get the Manifest main attributes of the jar the given object's class was loaded from.<br>
     * It assumes there is only one class of a given name in the application.
     * 
     * @return Attributes from Manifest file, or null if it wasnt possible to get them
     */
    public Attributes loadManifestMainAttributes(Object pClsForManifest) {
		Attributes attributes = null;
        String className = null;
		String fakeResource = null;
		String url = null;
		JarURLConnection jarConnection = null;
		URL realUrl = null;
		Manifest manifest = null;
		int index = 0;

		className = pClsForManifest.getClass().getName();
		fakeResource = className.substring(className.lastIndexOf('.')+1, className.length())+".class";
		url = pClsForManifest.getClass().getResource(fakeResource).toString();

		index = url.indexOf('!');
		if (index == -1) {
			m_ManifestFailureReason = "Error: not running from jarfile";
			return null;
		}
		
		try {
			realUrl = new URL(url.substring(0, index) + "!/");
			jarConnection = (JarURLConnection)realUrl.openConnection();
		} catch (Exception e) {
			//Problems with connecting to the jar file
			m_ManifestFailureReason = "Error: cannot connect to jarfile";
			return null;
		}
		
		try {
			manifest = jarConnection.getManifest();
		} catch (Exception e) {
			//Problems with getting the manifest from the jar connection
			m_ManifestFailureReason = "Error: cannot get manifest from jar connection";
			return null;
		}
		
		try {
			attributes = manifest.getMainAttributes();
		} catch (Exception e) {
			//Problems getting the attributes from the manifest
			m_ManifestFailureReason = "Error: cannot load attributes";
			return null;
		}
		
		return attributes;
	}
}
