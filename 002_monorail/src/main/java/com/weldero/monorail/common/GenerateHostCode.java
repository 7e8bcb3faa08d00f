/*
 * Builds a host fingerprint string from the local host name, MAC address and current date. It
 * passes the string to EncryptionUtils.encrypt and writes the result through a dedicated LICENSE
 * logger.
 */
package com.weldero.monorail.common;

import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.LoggingUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class GenerateHostCode {

	private static Logger logger = Logger.getLogger(GenerateHostCode.class);


	/**
	 * Produces "HostCode:h:<hostname>:m:<mac>:d:<yyyy/MM/dd>". If a lookup fails, the exception is
	 * printed and whatever was appended before the failure is returned.
	 */
	private static String getSystemParams() {

		StringBuffer params = new StringBuffer();

		try {
			params.append("HostCode");

			//HOSTNAME
			params.append(":h:" + InetAddress.getLocalHost().getHostName());

			InetAddress ip = InetAddress.getLocalHost();

			NetworkInterface network = NetworkInterface.getByInetAddress(ip);

			// The hardware address of the interface bound to the local host address. Its text form
			// must match ValidateLicense.getMacAddress for the host check to succeed.
			byte[] mac = network.getHardwareAddress();

			//MAC Address
			StringBuilder sb = new StringBuilder();
			// Each byte becomes two upper-case hex digits; a negative byte such as -1 still gives
			// FF. A hyphen goes between bytes but not after the last, so six bytes give 17
			// characters.
			for (int i = 0; i < mac.length; i++) {
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
			}
			params.append(":m:" + sb );

			//System Dates
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
			Date system = new Date();
			params.append(":d:" + dateFormat.format(system) );


		} catch (UnknownHostException | SocketException e) {
			e.printStackTrace();
		}

		return params.toString();
	}
	
	/**
	 * Has to run after getSystemParams, because only the encrypted form is written.
	 */
	public void HostCodeFileGenerate() {

		String originalString = getSystemParams();
		String encryptedString = EncryptionUtils.encrypt(originalString);

		// The logger is set up before it is fetched by name, so the FATAL-level line goes to that
		// custom target.
		LoggingUtil.initCustomLogger("LICENSE", "hostcode", false, "lic");
		Logger licenseLog = Logger.getLogger("LICENSE");
		licenseLog.fatal("hostcode=" + encryptedString);
	}

}
