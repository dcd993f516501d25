/*
 * Callback that SMTPTimer calls when its countdown runs out.
 */
package network365.agora.connector.smtp;

public interface SMTPTimedObject
{

   /*===========================================
            STANDARD INTERFACE METHODS
     ===========================================*/

   void timeout();

}
