package pe;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenseKey {
	private static SimpleDateFormat licenseDate = new SimpleDateFormat("yyMM");
	
	public static final String LICENSE_VERSION_PROFESSIONAL = "pro"; // Professional Edition
	public static final String LICENSE_VERSION_ENTERPRISE = "ent"; // Enterprise Edition
	public static final String LICENSE_VERSION_ENTERPRISE_SCM = "scm"; // Enterprise SCM Edition
	public static final String LICENSE_VERSION_COMMONWARE = "com"; // Commonware
	
	public static final String LICENSE_TYPE_TRIAL = "0";
	public static final String LICENSE_TYPE_NORMAL = "1";
	public static final String LICENSE_TYPE_FLOATING = "2";
	
	// License parameters 
	private String licenseType;
	private String customerId;
	private String expirationDate;
	private int noUsers;
	
	public String getCustomerId() {
		return customerId;
	}
	
	public String getExpirationDate() {
		return expirationDate;
	}
	
	public String getLicenseType() {
		return licenseType;
	}
	
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	
	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}
	
	/**
	 * Parse fields of a given license key and check that it is valid. 
	 *  
	 * @param licenseKey The given license key. 
	 * @param licenseVersion The product version the key is decrypted for.
	 * @return True if valid, otherwise false. 
	 */
	public boolean parseLicenseKey(String licenseKey, String licenseVersion) {
		String uncrypted;
		if (LICENSE_VERSION_PROFESSIONAL.equals(licenseVersion)) {
			uncrypted = Crypto.decrypt("PRO_KEY_PLACEHOLDER", licenseKey);
		}
		else if (LICENSE_VERSION_ENTERPRISE.equals(licenseVersion)) {
			uncrypted = Crypto.decrypt("ENT_KEY_PLACEHOLDER", licenseKey);
		}
		else if (LICENSE_VERSION_ENTERPRISE_SCM.equals(licenseVersion)) {
			uncrypted = Crypto.decrypt("SCM_KEY_PLACEHOLDER", licenseKey);
		}
		else {
			uncrypted = Crypto.decrypt("COM_KEY_PLACEHOLDER", licenseKey);
		}
		int len = uncrypted.length();
		if (len != 16) {
			return false;
		}
		// First character is the license type: 0=Trial (limited time) 1=Normal (unlimited time) 2=Floating
		String type = uncrypted.substring(0, 1);
		if (!(type.equals(LICENSE_TYPE_FLOATING) || type.equals(LICENSE_TYPE_NORMAL) || type.equals(LICENSE_TYPE_TRIAL))) {
			return false;
		}
		setLicenseType(type);
		// Characters #2-4 are the customer id
		setCustomerId(uncrypted.substring(1, 4));
		// Characters #5-8 are the expiration date in the format: YYMM
		setExpirationDate(uncrypted.substring(4, 8));
		// Characters #9-12 are the number of allowed users (4 characters)
		setNoUsers(PEUtil.string2Int(uncrypted.substring(8, 12)));
		// Check that the calculated checksum is identical to the last 4 characters
		String strToCheck = uncrypted.substring(0, 12);
		String checksum = uncrypted.substring(12);
		if (!checksum.equals(createChecksum(strToCheck))) {
			return false;
		}	
		return true;
	}
	
	/**
	 * Calculate a checksum based on the given string.
	 *  
	 * @param text The given text. 
	 * @return Return the checksum as a string with 4 characters e.g. "0343" (max value is 9998).
	 */
	public String createChecksum(String text) {
		int sum = 0;
		for (int i=0; i < text.length(); i++)
			sum = sum += ((int)text.charAt(i))*7;
		int checksum = sum%9999;
		String checkStr = toZeroString(checksum, 4);
		return checkStr;
	}

	// Left-pad the number with zeros up to the given length
	private static String toZeroString(int i, int length) {
		String str = int2String(i);
		int len = str.length();
		int zeroLen = length - len;
		if (zeroLen <= 0) {
			return str;
		}
		StringBuffer zeroStr = new StringBuffer();
		for (int j = 0; j < zeroLen; j++) {
			zeroStr.append('0');
		}
		return zeroStr + str;
	}

	private static String int2String(int i) {
		return Integer.toString(i);
	}

	public int getNoUsers() {
		return noUsers;
	}

	public void setNoUsers(int noUsers) {
		this.noUsers = noUsers;
	}
	
	public boolean hasExipred() {
		String currentDateString = licenseDate.format(new Date());
		if (expirationDate.compareTo(currentDateString) < 0)
			return true;
		else
			return false;
	}
	
	public boolean productVersionValid(String productReleaseDate) {
		if (expirationDate.compareTo(productReleaseDate) >= 0)
			return true;
		else
			return false;
	}
	
	public String toString() {
		String strLicenseType;
		if (LICENSE_TYPE_TRIAL.equals(getLicenseType()))
			strLicenseType = "trial";
		else if (LICENSE_TYPE_NORMAL.equals(getLicenseType()))
			strLicenseType = "normal";
		else if (LICENSE_TYPE_FLOATING.equals(getLicenseType()))
			strLicenseType = "floating";
		else
			strLicenseType = "unknown";
		return "Type=" + getLicenseType() + " (" + strLicenseType + ")" + 
			   ", Customer id=" + getCustomerId() + 
			   ", Expiration date (YYMM)=" + getExpirationDate() + 
			   ", No Users=" + getNoUsers();
	}
	
}
