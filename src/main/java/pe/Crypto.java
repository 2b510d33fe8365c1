package pe;

/**
 * This class contains simple, symmetric encrpytion/decryption of strings.
 * It is not very secure algorithm.
 * Note: Class uses only ISO-8859-1 strings.
 */
 
public class Crypto {
    
    Crypto() {
    }
    
     /**
     * Encrypts string with a key.
     */
    public static String encrypt(String encryptionKey, String s) {
        StringBuffer buf = new StringBuffer();
        try {
            byte[] b = null;
            b = s.getBytes("ISO-8859-1");
            byte[] key = encryptionKey.getBytes("ISO-8859-1");
            byte[] encrypted = new byte[b.length];
            encrypt(key, b, encrypted);
            for(int i=0;i<encrypted.length;i++) {
                byte nextByte = encrypted[i];
                toHex(nextByte, buf);
            }
        }
        catch(Exception e) {
            return "";
        }
        String en = buf.toString();
        String de = decrypt(encryptionKey, en);
        for(int i=0;i<s.length();i++) {
            if(de.charAt(i) != s.charAt(i))return buf.toString();
        }
        return buf.toString();
    }
    
    /**
     * Encrypts byte array with a key.
     * Return string contains only ISO-8859-1 characters;
     */
    public static String encryptBytes(String encryptionKey, byte[] b) {
        StringBuffer buf = new StringBuffer();
        try {
            byte[] key = encryptionKey.getBytes("ISO-8859-1");
            byte[] encrypted = new byte[b.length];
            encrypt(key, b, encrypted);
            for(int i=0;i<encrypted.length;i++) {
                byte nextByte = encrypted[i];
                toHex(nextByte, buf);
            }
        }
        catch(Exception e) {
            return "";
        }        
        return buf.toString();
    }
    
    /**
     * Encrypts bytes from source to destination using the key.
     * (encryptionKey ^ source -> destination)
     * destination has to be allocated before this call and
     * it should have same size as source 
     */
    public static void encrypt(byte[] encryptionKey, byte[] source, byte[] destination) {
        int encryptIndex = 0;
        for(int i=0;i<source.length;i++) {
            destination[i] = (byte) (source[i]^encryptionKey[encryptIndex]);
            encryptIndex++;
            if(encryptIndex > encryptionKey.length-1)encryptIndex = 0;
        }
    }

    
    /**
     * Decrypts string encrypted with a key
     */
    public static String decrypt(String decryptionKey, String s) {
        byte[] encryptedBytes = null;
        byte[] key = null;
        try {
            encryptedBytes = new byte[s.length()/2];
            key = decryptionKey.getBytes("ISO-8859-1");
            for(int i=0;i<encryptedBytes.length;i++) {
                String hexStr = s.substring(i*2,i*2+2);
                int hexInt = Integer.parseInt(hexStr,16);
                encryptedBytes[i] = (byte) (hexInt-128);
            }
        }
        catch(Exception e) {
            return "";
        }
        byte[] decrypted = new byte[encryptedBytes.length];
        encrypt(key, encryptedBytes, decrypted);
        try {
            String decryptedStr = new String(decrypted,"ISO-8859-1");            
            return decryptedStr;
        }
        catch(Exception e) {
            return "";
        }
        
    }
    
    /**
     * Decrypts string encrypted with a key to byte array called destination.
     * Returns false if some error occurred.
     * Destination has to be allocated before this call with same size
     * as the whole uncrypted byte source
     */
    public static boolean decryptBytes(String decryptionKey, String s, byte[] destination) {
        byte[] encryptedBytes = new byte[0];
        byte[] key = new byte[0];
        try {
            encryptedBytes = new byte[s.length()/2];
            key = decryptionKey.getBytes("ISO-8859-1");
            for(int i=0;i<encryptedBytes.length;i++) {
                String hexStr = s.substring(i*2,i*2+2);
                int hexInt = Integer.parseInt(hexStr,16);
                encryptedBytes[i] = (byte) (hexInt-128);
            }
        }
        catch(Exception e) {
            return false;
        }
        encrypt(key, encryptedBytes, destination);
        return true;
    }
    
    
    private static void toHex(byte b, StringBuffer buf) {
        int unsignedByte = b+128;
        byte firstByte = (byte) (unsignedByte/16);
        byte secondByte = (byte) (unsignedByte % 16);        
        buf.append(byteToHexChar(firstByte));
        buf.append(byteToHexChar(secondByte));
    }
    
    private static char byteToHexChar(byte b) {        
        if(b<10)return (char) (b + 48);
        return (char) (b-10 + 97);
    }
}
