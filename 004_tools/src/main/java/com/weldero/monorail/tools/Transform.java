package com.weldero.monorail.tools;

import com.weldero.monorail.api.util.EncryptionUtils;

/**
 * Replaces the password decryption of TransformEx with EncryptionUtils.decryptPassword.
 */
public class Transform extends TransformEx 
{
	/**
	 * Overrides base class and provides a suitable function for decrypting password.
	 */
	@Override
	public String decryptPassword(String pass) 
	{
		return EncryptionUtils.decryptPassword(pass);
	}
}
