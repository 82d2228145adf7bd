/*
 * Holds one key agreement result: the derived AES key bytes and the Base64 compressed client
 * public key paired with it.
 */
package com.lorvelix.utils.encryptionModule;

public class Response {

   public byte[] sharedKey;
   public String clientPublicKey ;

   public Response(byte[] sharedKey , String clientPublicKey){
      this.sharedKey = sharedKey;
      this.clientPublicKey = clientPublicKey;
   }



   public byte[] getSharedKey(){
      return this.sharedKey;
   }
   public String getClientPublicKey() {
      return clientPublicKey;
   }

}
