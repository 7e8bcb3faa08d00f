/*
 * Checks at startup whether this machine is licensed. run loads license.lic, decrypts the
 * "license" value, splits it on ':' and compares the host name, MAC address and date window with
 * the local machine. When the key is missing or empty, it instead writes a host code through
 * GenerateHostCode and reports failure.
 */
package com.weldero.monorail.common;

import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.apache.log4j.Logger;

public class ValidateLicense {

    private static Logger logger = Logger.getLogger(ValidateLicense.class);

    protected String _hostCode = null;
    protected String _expiryDate = null;

    /**
     * Returns true only when a non-empty license value passes validate; in every other case it
     * returns false.
     */
    public boolean run() {

        Map<String, String> map = PropertyUtility.findLoadPropertiesFile("license.lic");
        boolean valid = false;
        if (map.get("license") != null && !map.get("license").equalsIgnoreCase("")) {
            valid = validate(map.get("license"));
            if (!valid) {
                logger.error("License is invalid please contact EMA Team");
            }
        } else {
            GenerateHostCode hostCode = new GenerateHostCode();
            hostCode.HostCodeFileGenerate();
            logger.warn("License File not found. Please provide HostCode.lic file to EMA Team for new license file.");
        }
        return valid;
    }

    private boolean validate(String hostCode) {

        String lic = hostCode;
        // The decrypted text is read as tokens: a leading "License", then tags h, m and d, each
        // followed by its values.
        String[] licKey = EncryptionUtils.decrypt(lic).split(":");
        boolean isValid = true;

        try {
            for (int i = 0; i < licKey.length; i++) {
                // This test looks only at token 0, so a wrong prefix marks the license invalid no
                // matter which token the loop has reached.
                if (!licKey[0].equalsIgnoreCase("License")) {
                    logger.error("Invalid License File");
                    isValid = false;
                }

                // Each tag advances i past its value, so values are never mistaken for tags.
                if (licKey[i].equals("h")) {
                    i++;
                    if (!licKey[i].equalsIgnoreCase(InetAddress.getLocalHost().getHostName())) {
                        logger.error("Invalid Hostname :" + InetAddress.getLocalHost().getHostName());
                        isValid = false;
                    }
                }

                if (licKey[i].equals("m")) {
                    i++;
                    if (!licKey[i].equalsIgnoreCase(getMacAddress())) {
                        logger.error("Invalid Mac Address :" + getMacAddress());
                        isValid = false;
                    }
                }

                // The install date follows "d". The next token is skipped and the one after it is
                // the expiry date, leaving i on the expiry token.
                if (licKey[i].equals("d")) {
                    i++;
                    String installDate = licKey[i];
                    i = i + 2;
                    String expiryDate = licKey[i];
                    if (!isValidDate(installDate, expiryDate))
                        isValid = false;
                }
            }
        }
        catch(Exception e){
            // A token list that ends early throws ArrayIndexOutOfBoundsException, and a bad date
            // throws a parse exception. Either lands here and makes the license invalid.
            e.printStackTrace();
            isValid = false;
        }

        return isValid;
    }

    private boolean isValidDate(String installDate, String expiryDate) throws ParseException {

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
        LocalDate installDateObj = LocalDate.parse(installDate, formatter);
        LocalDate expiryDateObj = LocalDate.parse(expiryDate, formatter);
        LocalDate currentDateObj = LocalDate.now();
        // Both ends of the range are inclusive, so a license still passes on its install day and
        // on its expiry day.
        if ((currentDateObj.compareTo(installDateObj) >= 0) && (currentDateObj.compareTo(expiryDateObj) <= 0)) {
            return true;
        } else {
            logger.error("Invalid License Date. License Expire");
            return false;
        }
    }

    /**
     * Uses the same interface lookup and the same hyphenated upper-case hex format as
     * GenerateHostCode, so the compared strings line up.
     */
    private String getMacAddress() throws UnknownHostException, SocketException {
        InetAddress ip = InetAddress.getLocalHost();
        NetworkInterface network = NetworkInterface.getByInetAddress(ip);
        byte[] mac = network.getHardwareAddress();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
        }
        return sb.toString();
    }
}
