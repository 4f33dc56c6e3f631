/*
 * Wraps a native crypto library behind one integer handle. initialize stores the handle returned
 * by initN, and shutdown and the wrapper methods for login, token, salt and verifier pass that
 * stored field to their native counterparts, so initialize has to run first. The group-key and
 * public-key methods take a handle from the caller instead, and the remaining natives take no
 * handle at all.
 */
package com.ixnevan.teamviewerlib.crypto;

public class NativeCryptoInterface
{
  /**
   * Handle from initN; it stays 0 until initialize runs and is passed unchanged to every
   * handle-taking wrapper.
   */
  private int m_handle;
  
  public boolean initialize()
  {
    this.m_handle = initN();
    
    // Only a positive handle counts as success; a zero or negative value is still stored, so later
    // wrappers receive it anyway.
    return this.m_handle > 0;
  }
  
  public boolean shutdown()
  {
    // Passes whatever handle is stored, which is 0 if initialize never ran.
    return shutdownN(this.m_handle);
  }
  
  private native boolean shutdownN(int instanceHandle);
  
  private native int initN();
  
  public native boolean addGroupKey(int instanceHandle, byte[] groupKey);
  
  public native boolean addPublicKey(int instanceHandle, byte[] publicKey);
  
  public native boolean createBuddyDataEncryption(String keyID, byte[] privateKey);
  
  public native byte[] exportAccountKey(String userName);
  
  public native byte[] createGroupKeyFromID(int groupID);
  
  public native String decryptGroupData(int groupID, byte[] data);
  
  public boolean createSrp(String userName)
  {
    return SRPCreateN(this.m_handle, userName);
  }
  
  public byte[] startLogin()
  {
    return SRPStartLoginN(this.m_handle);
  }
  
  public byte[] finishLogin(byte[] b, byte[] s, String hashKey)
  {
    return SRPFinishLoginN(this.m_handle, b, s, hashKey);
  }
  
  public String createRandomToken(int tokenLength)
  {
    return SRPCreateRandomTokenN(this.m_handle, tokenLength);
  }
  
  private native boolean SRPCreateN(int instanceHandle, String userName);
  
  private native byte[] SRPStartLoginN(int instanceHandle);
  
  private native byte[] SRPFinishLoginN(int instanceHandle, byte[] b, byte[] s, String hashKey);
  
  private native String SRPCreateRandomTokenN(int instanceHandle, int tokenLength);
  
  public byte[] createSalt()
  {
    return SRPCreateSaltN(this.m_handle);
  }
  
  public byte[] createPasswordVerifier(byte[] salt, String userName, String password)
  {
    return SRPCreatePasswordVerifierN(this.m_handle, salt, userName, password);
  }
  
  public byte[] createChallengeAndSecret(byte[] salt, byte[] userName, byte[] aMultipleN, byte[] bMultipleN)
  {
    // The byte size is fixed at 32, and this wrapper, unlike the others, sends no instance handle
    // to native code.
    int byteSize32Bit = 32;
    return SRPCreateChallengeAndSecretN(salt, userName, aMultipleN, bMultipleN, byteSize32Bit);
  }
  
  private native byte[] SRPCreateSaltN(int instanceHandle);
  
  private native byte[] SRPCreatePasswordVerifierN(int instanceHandle, byte[] salt, String userName, String password);
  
  private native byte[] SRPCreateChallengeAndSecretN(byte[] salt, byte[] userName, byte[] aMultipleN, byte[] bMultipleN, int byteSize);
}
