/*
 * Encrypts a file into sdcard/encrypt.db and decrypts such a file into sdcard/decrypt.db with a
 * chained XOR over 128-byte blocks. encrypt draws a fresh random 128-byte key, writes it as the
 * file's first 128 bytes, then XORs each block with the current key and makes the resulting
 * ciphertext block the key for the next. dencrypt reads that key header back, XORs each block with
 * it and carries the ciphertext block forward the same way, so the two methods must stay in step.
 * Both return the output path, or null on bad input or I/O failure.
 */
package com.soldevel.android.grocerygadget.mail;

import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class GroceryGadgetCripto
{
  private static final String CLASSNAME = "GroceryGadgetCripto";

  /**
   * Key and block length in bytes, and also the size of the header that encrypt writes and
   * dencrypt reads back.
   */
  private final int KEY_SIZE = 128; //byte

  public GroceryGadgetCripto()
  {
    GroceryGadgetLog.Log(CLASSNAME + " onCreate()  Start");

  }

 /*XOR encryption*/

  private  byte[] xorArray(byte[] left, byte[] right)
  {
    // The output has left's length; right must be at least as long or the loop throws
    // ArrayIndexOutOfBoundsException. Both callers pass two KEY_SIZE arrays.
    int n = left.length;
    byte[] data = new byte[n];

    for (int index = 0; index < n; ++index)
    {
      data[index] = (byte) (left[index] ^ right[index]);
    }
    return data;
  }

  /**
   * Returns KEY_SIZE bytes from SecureRandom, so each encrypt call uses a new key.
   */
  private  byte[] cipherGen()
  {
    byte[] key_buf = new byte[KEY_SIZE];

    SecureRandom rnm = new SecureRandom();
    rnm.nextBytes(key_buf);
    
    return key_buf;
  }


  public  String  encrypt(String path_in)
  {
    // Every call writes this same fixed path, and the FileOutputStream below truncates it, so a
    // second call replaces the first result.
    String path_encrypt = "sdcard/encrypt.db";

    if(path_in == null || path_in.length() == 0 )
    {
      return null;
    }

    File file_encrypt 	  = new File(path_encrypt);
    File file_in          = new File(path_in);

    byte[] key_buf = cipherGen();

    if(file_in.exists() == false)
    {
      return null;
    }

    if(file_encrypt.exists() == false)
    {
      try
      {
        file_encrypt.createNewFile();

      } catch (IOException e)
      {
        GroceryGadgetLog.Log("ERROR: " + CLASSNAME + " encrypt(): " + 
            "file_encrypt.createNewFile() failed: "  + e.toString());
            
        e.printStackTrace();
        return null;
      }
    }

    FileInputStream in = null;
    FileOutputStream out_file_encrypt = null;
    try
    {
      in = new FileInputStream(file_in);
      byte[] buffer = new byte[KEY_SIZE];
      int bytesRead = 0;

      out_file_encrypt = new FileOutputStream(file_encrypt);
      // The key goes first so dencrypt can read it back from offset 0; without it the file could
      // not be decrypted.
      out_file_encrypt.write(key_buf, 0, KEY_SIZE);

      while ((bytesRead = in.read(buffer)) != -1)
      {
        if(bytesRead >= KEY_SIZE)
        {
          buffer = xorArray(buffer,key_buf);                  
          // Chaining: the ciphertext block becomes the next key, e.g. C0 = P0 ^ K, then C1 = P1 ^
          // C0. The clone is needed because in.read refills buffer on the next pass and would
          // otherwise overwrite the key.
          key_buf = buffer.clone();
        }
        // Only bytesRead bytes are written, so a 300-byte input gives a 428-byte output with the
        // header included.
        out_file_encrypt.write(buffer, 0, bytesRead);
      }
      out_file_encrypt.close();
    }  
    catch (Exception e)
    {
      GroceryGadgetLog.Log("ERROR: " + CLASSNAME + " encrypt(): " + 
          "FileInputStream failed: " + e.toString());
    	
      e.printStackTrace();
      return null;
    }

    finally
    {
      MailSender.closeQuietly(in);
      MailSender.closeQuietly(out_file_encrypt);
    }

    return path_encrypt;    
  }

  public  String dencrypt(String path_encrypt)
  {
    // A fixed output path; each call overwrites the previous decrypted file.
    String path_decrypt = "sdcard/decrypt.db";

    if(path_encrypt == null || path_encrypt.length() == 0)
    {
      return null;
    }

    File file_encrypt 	  = new File(path_encrypt);
    File file_decpypt     = new File(path_decrypt);
    byte[] key_buf        = new byte[KEY_SIZE];

    if(file_encrypt.exists() == false)
    {
      return null;
    }

    if(file_decpypt.exists() == false)
    {
      try
      {
        file_encrypt.createNewFile();

      } catch (IOException e)
      {
        e.printStackTrace();
        return null;
      }
    }

    FileInputStream in = null;
    FileOutputStream out_file_decrypt = null;
    try
    {
      in = new FileInputStream(file_encrypt);
      byte[] buffer = new byte[KEY_SIZE];
      byte[] tmp_buf = null;
      int bytesRead = 0;


      out_file_decrypt = new FileOutputStream(path_decrypt);
      // Loads the 128-byte header written by encrypt; the first data block is XORed with this key.
      in.read(key_buf);
         
      while ((bytesRead = in.read(buffer)) != -1)
      {
        if(bytesRead >= KEY_SIZE)
        {
          // tmp_buf keeps the ciphertext block before xorArray replaces buffer, and it becomes the
          // next key, undoing encrypt's chaining: P1 = C1 ^ C0.
          tmp_buf = buffer.clone();	    
          buffer = xorArray(buffer,key_buf);  
          key_buf = tmp_buf.clone();	    

        }
          out_file_decrypt.write(buffer, 0, bytesRead);
      }
      out_file_decrypt.close();
    }  
    catch (Exception e)
    {
      e.printStackTrace();
      return null;
    }  

    finally
    {
      MailSender.closeQuietly(in);
      MailSender.closeQuietly(out_file_decrypt);
    }

    return path_decrypt;
  }

}
