package network365.agora.connector.smtp;

import java.util.Properties;

public class JavaMailConfig
{
  /** Sets config properties used by JavaMail from the system properties. */
  public static void setConfigPropertiesFromSystem(Properties properties)
  {
    String s;
  
    // mail.debug is passed on only when it is set.
    s = System.getProperty("mail.debug", null);
    if (s != null)
      properties.put("mail.debug", s);
    // Strict address parsing is off unless the system property says otherwise. Partial sending is
    // on by default, so a message still goes to the accepted recipients when some are rejected.
    s = System.getProperty("mail.mime.address.strict", null);
    if (s == null)
      s = "false";
    properties.put("mail.mime.address.strict", s);
    s = System.getProperty("mail.smtp.sendpartial", null);
    if (s == null)
      s = "true";
    properties.put("mail.smtp.sendpartial", s);
  }

  /** Sets System properties for JavaMail. */
  public static void setSystemConfigProperties()
  {
  }
}
