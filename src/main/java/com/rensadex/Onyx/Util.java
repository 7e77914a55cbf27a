package com.rensadex.Onyx;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Util {

	protected static String encrypt(byte[] data, byte[] key)
	{
        try
        {         
            String b64_data = null;
            Cipher c = Cipher.getInstance("AES");
            SecretKeySpec k = new SecretKeySpec(key,"AES");
            c.init(Cipher.ENCRYPT_MODE, k);
            byte[] encpted_data = c.doFinal(data);                             
            b64_data = Base64.encodeToString(encpted_data, 0, encpted_data.length, Base64.DEFAULT);            
            return b64_data;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
	 return "";
	}

	protected static String decrypt(String encoded_data, byte[] key)
	{
        try { 
            byte[] decoded_data = null;
            String decrypted_string = null;
            decoded_data = Base64.decode(encoded_data, Base64.DEFAULT);
            Cipher c = Cipher.getInstance("AES");
            SecretKeySpec k = new SecretKeySpec(key,"AES");
            c.init(Cipher.DECRYPT_MODE, k);
            byte[] decrypted_data = c.doFinal(decoded_data);
              //turn the decrypted data into a string and return it
            decrypted_string = new String(decrypted_data);
            return decrypted_string;
        }
        catch(Exception ex)
        {
               ex.printStackTrace();
        }
     return "";
	}

    /**
     * Helper method to determine if device is connected to the internet.
     * @param context Valid context required.
     * @return boolean True if connected to internet.
     */
    public static boolean checkConnection(Context context){
        boolean flagWifi = false;
        boolean flagMobile = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                //connected
                flagWifi = true;
                flagMobile = true;
            }
        } catch (Exception e) {

        }
        return (flagWifi || flagMobile);
    }

    /**
     * Determine if the layout is running on a tablet or phone.
     * @param context Valid context required.
     * @return true if layout is running on tablet.
     */
    public static boolean isTablet(Context context) {

        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

}
