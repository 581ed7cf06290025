/*
 * Loads licence data into fields and answers whether this copy is registered, expired and bound to
 * this host. The constructor runs loadProperties once, and any failure clears the fields, which
 * leaves registeredName null and isRegistered false. The static messages come from a resource
 * bundle and are shared by all instances. Every bundle and property key is passed through
 * StringCipher.simpleDecryptString before lookup.
 */
package com.zalberio.util;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * LicenseInfo reads the licensing properties and determines
 * registration status, registered owner, expiry date, and
 * target IP address
 *
 */
public class LicenseInfo
{
	private String registeredName = null;
	private String organization = null;
	private byte[] keyBytes = null;
	private int keyLength = 0;
	/**
	 * XOR mask applied to each stored address byte in verifyIPAddr; it is zeroed when loading
	 * fails.
	 */
	private int ipMask = 66;
	/**
	 * In seconds, since isExpired compares it with currentTimeMillis divided by 1000.
	 */
	private long expiryTime;
	private byte[] ipBytes = null;

	private static ResourceBundle properties;
	private static String errorMessage;
	private static String unregisteredMessage;
	private static String expiryLabel;
	private static String registeredToLabel;
	private static String charset = "Cp1252";

	public LicenseInfo()
	{
		//catch any exception that gets thrown here.
		//if the constructor throws an exception then the object isn't
		//constructed successfully.
		try
		{
			loadProperties();
		}
		catch(Exception lwsException)
		{
			keyBytes = null;
			keyLength = 0;
			ipMask = 0;
			expiryTime = 0L;
			ipBytes = null;
			organization = null;
			registeredName = null;
		}
	}

	private void loadProperties()
		throws Exception
	{
		try
		{
			properties = ResourceBundle.getBundle(StringCipher.simpleDecryptString("bmj-k^ogkem+trfk,J`nUspblcG`t^JcvRrohldr"));
			errorMessage = properties.getString(StringCipher.simpleDecryptString("hls`jfc]ihabmqb"));
			unregisteredMessage = properties.getString(StringCipher.simpleDecryptString("dt^ks^sglm]sdpphmk"));
			registeredToLabel = properties.getString(StringCipher.simpleDecryptString("qcdhqqdpbc]qn"));
			expiryLabel = properties.getString(StringCipher.simpleDecryptString("qcd^lrl"));
			
			Properties propFile = new Properties();
			InputStream is = FileUtilities.getFileAsStream(StringCipher.simpleDecryptString("l_mwrodkbi_s`,hdw"));
			propFile.load(is);
			is.close();

			registeredName = propFile.getProperty(StringCipher.simpleDecryptString("bmj-k^ogkem+l_mwrodkbi_s`,odefrro`rfnlk`kb"));

			// Drops the first character and the last two. A value shorter than three characters
			// throws, which leaves the object unregistered.
			registeredName = registeredName.substring(1, registeredName.length() - 2);

			organization = propFile.getProperty(StringCipher.simpleDecryptString("bmj-k^ogkem+l_mwrodkbi_s`,fo_acp"));

			if (organization.equals(StringCipher.simpleDecryptString("msik")))
			{
				organization = null;
			}

			expiryTime = Long.parseLong(propFile.getProperty(StringCipher.simpleDecryptString("bmj-k^ogkem+l_mwrodkbi_s`,odefrro`rfnlktk_dp")));

			// Sized from the name, so the key list must hold no more entries than the name has
			// bytes, or the writes below overflow.
			keyBytes = registeredName.getBytes(charset);

			String keyString = propFile.getProperty(StringCipher.simpleDecryptString("bmj-k^ogkem+l_mwrodkbi_s`,chcic/"));

			// parse the comma-separated byte list that follows the '{'
			int count = keyString.indexOf(123);
			// Skips the '{' and the character after it. For "{ 65,67 }" parsing starts at "65",
			// and the last entry ends two characters before the end. Byte.parseByte rejects a
			// space after a comma.
			count = count + 2;
			int b = 0;

			while (count < keyString.length())
			{
				int next = keyString.indexOf(44, count);

				if (next == -1)
				{
					String byteString = keyString.substring(count, keyString.length() - 2);
					keyBytes[b] = Byte.valueOf(byteString).byteValue();

					break;
				}
				else
				{
					String byteString = keyString.substring(count, next);
					keyBytes[b] = Byte.parseByte(byteString);
					count = next + 1;
				}

				b++;
			}

			// b is the number of bytes in the list - 1
			keyLength = b + 3;

			ipBytes = new byte[4];

			keyString = propFile.getProperty(StringCipher.simpleDecryptString("bmj-k^ogkem+l_mwrodkbi_s`,chcic0"));

			count = keyString.indexOf(123);
			count = count + 2;

			// Reads up to four entries; if there are fewer, the remaining bytes stay zero.
			for (b = 0; b < 4; b++)
			{
				int next = keyString.indexOf(44, count);

				if (next == -1)
				{
					String byteString = keyString.substring(count, keyString.length() - 2);
					ipBytes[b] = Byte.parseByte(byteString);

					break;
				}
				else
				{
					String byteString = keyString.substring(count, next);
					ipBytes[b] = Byte.parseByte(byteString);
					count = next + 1;
				}

			}
		}
		catch (Exception e)
		{
			throw new Exception(errorMessage);
		}
	}

	// Returns - if key corresponds to name, the registered-to label, the quoted name,
	//           the expiry label and the expiry time
	// else   -  if key does not match name, error message
	//        -  if no key found or product is unregistered, unregistered message
	public String getRegistrationName()
		throws Exception
	{
		try
		{
			if (!isRegistered())
			{
				return unregisteredMessage;
			}

			// Runs the same key test as isRegistered.
			byte[] testBytes = registeredName.getBytes(charset);

			if (registeredName.length() != keyBytes.length)
			{
				return errorMessage;
			}

			for (int i = 0; i < registeredName.length(); i++)
			{
				testBytes[i] = (byte)(keyBytes[i] ^ (byte)i);
			}

			String encodedName = new String(testBytes);

			if (!registeredName.equals(encodedName))
			{
				return errorMessage;
			}

			// note: if no name, we never would've gotten here
			return registeredToLabel + "\"" + registeredName + "\" " + expiryLabel + expiryTime + ".";
		}
		catch (Exception e)
		{
			throw new Exception(errorMessage);
		}
	}

	public boolean isRegistered()
	{
		// if no registered name, unregistered
		if (registeredName == null)
		{
			return false;
		}

		int bytesAvailable = registeredName.length();
		int bytesRequired = keyLength;

		// Both sides are equal only when the name length equals the number of key entries: a
		// 6-character name and 6 entries give 11 == 8 + 3.
		bytesAvailable += 5;
		bytesRequired += 3;

		if ((bytesAvailable == bytesRequired) && (registeredName.equals(StringCipher.simpleDecryptString("Dt^ks^sglm"))))
		{
			return false;
		}

		// basic length check
		if (bytesAvailable == bytesRequired)
		{
			try
			{
				// test key
				byte[] testBytes = registeredName.getBytes(charset);

				if (registeredName.length() != keyBytes.length)
				{
					return false;
				}

				// Each key byte XORed with its index must give the name's byte. The name "AB"
				// needs the keys 65 and 66 ^ 1 = 67.
				for (int i = 0; i < registeredName.length(); i++)
				{
					testBytes[i] = (byte)(keyBytes[i] ^ (byte)i);
				}

				String encodedName = new String(testBytes);

				if (!registeredName.equals(encodedName))
				{
					return false;
				}
			}
			catch (Exception e)
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	public boolean isExpired()
		throws Exception
	{
		try
		{
			if (isRegistered())
			{
				return false;
			}

			// A registered copy never expires. An unregistered one counts as expired once
			// expiryTime has passed.
			if (expiryTime < System.currentTimeMillis() / 1000)
			{
				return true;
			}

			// 30 * 24 * 60 * 60 is 2,592,000 seconds. An expiry more than 30 days ahead also
			// reports expired, so only the last 30 days before expiryTime pass.
			long maxDate = expiryTime - (30 * 24 * 60 * 60);

			if (maxDate > System.currentTimeMillis() / 1000)
			{
				return true;
			}
		}
		catch (Exception e)
		{
			throw new Exception(errorMessage);
		}

		return false;
	}

	public boolean verifyIPAddr()
		throws Exception
	{
		try
		{
			if (isRegistered())
			{
				byte[] b = new byte[4];
				String addr = new String();

				for (int i = 0; i < 4; i++)
				{
					// A decoded byte of 42, the code of '*', marks a wildcard octet.
					if ((ipBytes[i] ^ ipMask) == 42)
					{
						addr = addr + "*";
					}
					else
					{
						// Turns a negative result into an unsigned octet, so -64 becomes 192.
						int thisByte = ((ipBytes[i] ^ ipMask) < 0) ? 256 + (ipBytes[i] ^ ipMask) : ipBytes[i] ^ ipMask;
						addr = addr + new Integer(thisByte).toString();
					}

					if (i != 3)
					{
						addr = addr + ".";
					}
				}

				// Only a wildcard in the last octet takes the prefix path. Any other address is
				// resolved and compared with the local host.
				if (!addr.endsWith("*"))
				{
					InetAddress targetAddress = InetAddress.getByName(addr);

					return targetAddress.equals(InetAddress.getLocalHost());
				}
				else
				{
					// do the thing for partial address
					InetAddress localName = InetAddress.getLocalHost();

					// get substring up to the last .
					String prefix = localName.toString().substring(0, localName.toString().lastIndexOf("."));

					// drop the trailing ".*" from the target address
					String targetPrefix = addr.substring(0, addr.toString().lastIndexOf("*") - 1);

					return prefix.endsWith(targetPrefix);
				}
			}
		}
		catch (Exception e)
		{
			throw new Exception(errorMessage);
		}

		// Reached only when the copy is unregistered.
		return false;
	}

}
