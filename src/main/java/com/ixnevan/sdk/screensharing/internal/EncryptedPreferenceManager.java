package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.io.File;

public class EncryptedPreferenceManager
{
  private static EncryptedPreferenceManager instance = null;
  private AesCbcCipher cipher = null;
  private byte[] key = null;

  private EncryptedPreferenceManager()
  {
    // the cipher key is the 16 bytes starting at offset 11 of the provided key material
    this.key = new byte[16];
    byte[] arrayOfByte1 = this.key;
    byte[] arrayOfByte2 = KeyProvider.getKey();
    System.arraycopy(arrayOfByte2, 11, arrayOfByte1, 0, 16);
    this.cipher = AesCbcCipher.newCipherForKey(this.key);
  }

  public static final EncryptedPreferenceManager getInstance()
  {
    if (instance == null)
      instance = new EncryptedPreferenceManager();
    return instance;
  }

  /**
   * This returns the decrypted file contents or the given default. It falls back to the default
   * when the file is missing, unreadable or fails to decrypt. It returns an empty array rather
   * than null only when the parameters are invalid and the default is null.
   */
  public final byte[] getByteArray(String paramString, byte[] paramArrayOfByte)
  {
    if ((paramString != null) && (paramString.length() > 0) && (paramArrayOfByte != null))
    {
      byte[] arrayOfByte1 = FileManager.readFromFile(new File(paramString));
      if (arrayOfByte1 != null)
      {
        byte[] arrayOfByte2 = this.cipher.decrypt(arrayOfByte1, 0, arrayOfByte1.length);
        if (arrayOfByte2 != null)
          paramArrayOfByte = arrayOfByte2;
        else
          Logging.error("EncryptedPreferenceManager", "getByteArray: decoded data error");
      }
    }
    else
    {
      Logging.error("EncryptedPreferenceManager", "getByteArray params error");
      if (paramArrayOfByte == null)
        paramArrayOfByte = new byte[0];
    }
    return paramArrayOfByte;
  }

  public final String getString(String paramString1, String paramString2)
  {
    if ((paramString1 != null) && (paramString1.length() > 0))
    {
      // An empty default means an empty or missing value keeps paramString2. Decrypted text is
      // trimmed, so leading and trailing whitespace is not kept.
      byte[] arrayOfByte1 = getByteArray(paramString1, new byte[0]);
      if (arrayOfByte1 != null)
      {
        if (arrayOfByte1.length > 0)
          paramString2 = new String(arrayOfByte1).trim();
      }
      else
      {
        Logging.error("EncryptedPreferenceManager", "getString: decoded data error");
      }
    }
    else
    {
      Logging.error("EncryptedPreferenceManager", "getString params error");
    }
    return paramString2;
  }

  public final boolean putByteArray(String paramString, byte[] paramArrayOfByte)
  {
    boolean bool = false;
    if ((paramString != null) && (paramString.length() > 0) && (paramArrayOfByte != null))
    {
      byte[] arrayOfByte2 = this.cipher.encrypt(paramArrayOfByte, 0, paramArrayOfByte.length);
      try
      {
        bool = FileManager.writeToFile(new File(paramString), arrayOfByte2);
      }
      catch (Exception localException)
      {
        Logging.error("EncryptedPreferenceManager", "putByteArray: " + localException.getMessage());
      }
    }
    else
    {
      Logging.error("EncryptedPreferenceManager", "putByteArray params error");
    }
    return bool;
  }

  public final boolean putString(String paramString1, String paramString2)
  {
    boolean bool = false;
    if ((paramString1 != null) && (paramString1.length() > 0) && (paramString2 != null))
      bool = putByteArray(paramString1, paramString2.getBytes());
    else
      Logging.error("EncryptedPreferenceManager", "putString params error");
    return bool;
  }
}
