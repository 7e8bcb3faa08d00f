/*
 * Sends one plain-text mail from the command line. Settings are gathered into instance fields in
 * two passes: first a properties file named by the options.default system property, then
 * command-line flags that override it. run checks that host, sender and recipient are set,
 * replaces the stored password with its decrypted form, and passes the fields to postMail.
 * postMail builds a JavaMail message and sends it over SMTP on port 587 with STARTTLS. A send
 * failure only sets mailFailed, which main turns into exit status 1.
 */
package com.weldero.monorail.tools;

import com.weldero.monorail.api.util.EncryptionUtils;
import com.weldero.monorail.api.util.PropertyUtility;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailingUtil {

	private String smtp_hostname;
	private String smtp_username;
	/**
	 * Holds the password as it was given in the file or on the command line; run overwrites it
	 * with the decrypted value before postMail's Authenticator reads it.
	 */
	private String smtp_password;
	private String sender;
	private String recipient;
	private String subject;
	private String message;
	/**
	 * Set only by postMail's catch blocks; a validation failure in run leaves it false, so main
	 * then returns without exit status 1.
	 */
	private boolean mailFailed;
	
	  /** Optional: Configuration file from which defaults are to be read in */
    public static final String OPT_DEFAULTS = "options.default";
    
    /**
     * Constructor - accepts command-line arguments
     * @param args
     */
    public MailingUtil(String[] args){
        // All settings are fixed here, before run is called; a malformed argument list ends the
        // JVM with status 1 during parsing.
        this.parseParameters(args);
    }
    
    /**
     * Command-Line entry point used to run MailingUtil
     * @param args
     */
    public static void main(String[] args)
    {
        MailingUtil mt = new MailingUtil(args);
        mt.run();
        if (mt.mailFailed)
        {
            System.exit(1);
        }
    }
    
    /**
     * Driver method
     */
    public void run()
    {
    	// Validate
        if (!validate())
        {
            // validate has already printed which required settings are missing; usage follows and
            // nothing is sent.
            printUsage();
            return;
        }
        
        // Decrypt password
		this.setSmtp_password(decryptPassword(getSmtp_password()));
		
        // Post the Mail
		postMail(getSender(), getRecipient(), getSubject(), getMessage());
    }
    
    /**
     * Parse MAIL info from command parameters
     * @param args
     */
    private void parseParameters(String[] args)
    {
        // Retrieve parameters from configuration, if applicable
        String propsFile = System.getProperty(OPT_DEFAULTS);
        // Without the system property, only command-line flags supply values.
        if (propsFile != null)
        {
            Properties props = PropertyUtility.readFromFile(propsFile);
            // Defaults are applied first so that the flag loop below can override any of them.
            parseParameters(props);
        }
        
        // Override any defaults with command-line parameters, if present
        try
        {
            // Each flag takes the next element as its value through ++ix, and unrecognised
            // elements are skipped. A flag given twice keeps its last value.
            for (int ix = 0; ix < args.length; ix++)
            {
                if (args[ix].equals("-sh") || args[ix].equals("--smtp-hostname"))
                {
                	this.setSmtp_hostname(args[++ix]);
                }
                else if (args[ix].equals("-su") || args[ix].equals("--smtp-username"))
                {
                	this.setSmtp_username(args[++ix]);
                }
                else if (args[ix].equals("-sp") || args[ix].equals("--smtp-password"))
                {
                	this.setSmtp_password(args[++ix]);
                }
                else if (args[ix].equals("-s") || args[ix].equals("--sender"))
                {
                	this.setSender(args[++ix]);
                }
                else if (args[ix].equals("-r") || args[ix].equals("--recipient"))
                {
                	this.setRecipient(args[++ix]);
                }
                else if (args[ix].equals("-t") || args[ix].equals("--title"))
                {
                	this.setSubject(args[++ix]);
                }
                else if (args[ix].equals("-m") || args[ix].equals("--message"))
                {
                	this.setMessage(args[++ix]);
                }
                else if (args[ix].equals("-h") || args[ix].equals("--help"))
                {
                    // Help prints usage but parsing continues, so run still proceeds with whatever
                    // else was given.
                    printUsage();
                }
            } // For-loop
        }
        catch (Exception exc)
        {
            // Reached when a value flag is the last element, e.g. args {"-s"}: args[++ix] then
            // throws ArrayIndexOutOfBoundsException.
            System.err.println("ERROR: Invalid parameters");
            printUsage();
            System.exit(1);
        }        
    } // end of parseParameters
    
    /**
     * Parse parameters from a properties file.  This method is configured to read the same property
     *   names which would be entered on the command line, omitting the leading hyphen.
     * Example:  For the "-s" (sender) parameter, the config file should
     *   include a property called "sender".
     * @param props
     */
    public void parseParameters(Properties props)
    {                
    	
        // Host, sender and recipient are assigned even when their keys are absent, becoming null;
        // the other four change only when their key exists and otherwise keep their earlier
        // values. Flags parsed afterwards can still fill any of them.
        this.setSmtp_hostname(props.getProperty("smtp-hostname"));
        
        if (props.containsKey("smtp-username"))
        {
        	this.setSmtp_username(props.getProperty("smtp-username"));
        }
        
        if (props.containsKey("smtp-password"))
        {
        	this.setSmtp_password(props.getProperty("smtp-password"));
        }
        	
        this.setSender(props.getProperty("sender"));
        this.setRecipient(props.getProperty("recipient"));
        
        if (props.containsKey("title"))
        {
        	this.setSubject(props.getProperty("title"));
        }
        
		if (props.containsKey("message")) {
				this.setMessage(props.getProperty("message"));
        }
        
    } // end of parseParameters
    
    /**
     * Print Usage/Help
     */
    private void printUsage()
    {
        System.err.println("MailingUtil:");
        System.err.println("-sh (--smtp-hostname) <host name>            [MANDATORY] : Smtp server hostname");
        System.err.println("-su (--smtp-username) <username>             [OPTIONAL]  : Smtp server username");
        System.err.println("-sp (--smtp-password) <password>             [OPTIONAL]  : Smtp server password");
        System.err.println("-s  (--sender) <email id>                    [MANDATORY] : Sender's email id");
        System.err.println("-r  (--recipient) <email id1,email id2,..>   [MANDATORY] : Receiver's email id");
        System.err.println("-t  (--title)                                [OPTIONAL]  : Subject of the mail");
        System.err.println("-m  (--message)                              [OPTIONAL]  : Content of the mail");
        System.err.println("-h  (--help)                                 [OPTIONAL]  : To view this help");
    }
    
	/**
	 * Runs every check before returning, so all missing settings are reported in one pass, not
	 * just the first.
	 */
	public boolean validate()
    {
        
		//- Verify Smtp Hostname, Sender, Recipient parameters have been provided
        boolean ret = true;
        
        if (this.getSmtp_hostname() == null)
        {
            System.err.println("SMTP Hostname must be provided");
            ret = false;
        }
        
        if (this.getSender() == null)
        {
            System.err.println("Sender's email id must be provided");
            ret = false;
        }
        
        if (this.getRecipient() == null)
        {
            System.err.println("Recipient's email id must be provided");
            ret = false;
        }
		
        return ret;
    }  
    
    /**
     * Takes the SMTP host, username and password from the fields, and sender, recipient, subject
     * and body from the arguments. Address and sending errors are printed and recorded in
     * mailFailed instead of being thrown.
     */
    public void postMail(String sender, String recipient, String subject, String message)
	{
		//Get properties object
		
		try {
		Properties props = new Properties();
		// Port 587 and STARTTLS are always set; SMTP auth only when a username was supplied.
		props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.port","587");
        props.put("mail.smtp.host", smtp_hostname);
        // A null username gives "false", so the Authenticator below is only consulted when a
        // username exists.
        props.put("mail.smtp.auth", String.valueOf(smtp_username != null));
        
        //get Session
		Session session = Session.getDefaultInstance(props,
            new Authenticator()
            {
				protected PasswordAuthentication getPasswordAuthentication()
				{
				    // Reads the fields at call time, so it supplies the decrypted password that
				    // run stored before calling postMail.
				    return new PasswordAuthentication(smtp_username, smtp_password);
				}
            });
		
		//compose message
	    Message msg = new MimeMessage(session);
		InternetAddress addressFrom = new InternetAddress(sender);
		msg.setFrom(addressFrom);
		
		// A malformed address in the list raises AddressException before anything is sent.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
		
		// A null subject leaves the header unset instead of writing an empty one.
		if(subject != null)
		{
			msg.setSubject(subject);
		}
		
		msg.setSentDate(new Date());
	
		// With no message, the body is empty.
		msg.setContent(message == null ? "" : message, "text/plain");
		
		// Any rejection by the server arrives as MessagingException.
		Transport.send(msg);
		
		System.out.println("Sent Mail Successfully......");
		
		} catch (AddressException  ex) {
			// AddressException extends MessagingException, so it has to be caught first; both
			// paths record the failure the same way.
			mailFailed = true;
			ex.printStackTrace();
		} catch (MessagingException ex) {
			mailFailed = true;
			ex.printStackTrace();
	    }
	}

	public String getSmtp_hostname() {
		return smtp_hostname;
	}

	public void setSmtp_hostname(String smtp_hostname) {
		this.smtp_hostname = smtp_hostname;
	}

	public String getSmtp_username() {
		return smtp_username;
	}

	public void setSmtp_username(String smtp_username) {
		this.smtp_username = smtp_username;
	}

	public String getSmtp_password() {
		return smtp_password;
	}

	public void setSmtp_password(String smtp_password) {
		this.smtp_password = smtp_password;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
     * Decrypts the given password using EncryptionUtils
     * @param pass
     * @return
     */
	public String decryptPassword(String pass)
    {
        return EncryptionUtils.decryptPassword(pass);
    }
}
