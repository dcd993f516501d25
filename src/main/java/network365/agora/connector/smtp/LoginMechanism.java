/*
 * Runs a two-step exchange that asks for a user name and then a password, with count recording how
 * many client lines parse has taken. getChallenge picks the Base64 prompt from count without
 * changing it, and parse stores the trimmed line and advances count.
 */
package network365.agora.connector.smtp;

import network365.agora.utils.Base64;

class LoginMechanism implements AuthMechanism
{
  private static final String USERNAME = "Username:";
  private static final String PASSWORD = "Password:";
  
  private int count = 0;
  private String userName, password;
  
  LoginMechanism()
  {
  }
  
  public String getChallenge() throws Exception
  {
    try
    {
      if (count == 0)
        return Base64.encodeString(USERNAME);
      else if (count == 1)
        return Base64.encodeString(PASSWORD);
      else
        throw new Exception();
    }
    catch (Exception e)
    {
      throw new Exception("Error getting challenge: " + e);
    }
  }
  
  public int parse(String line)
  {
    int result;
    
    if (count == 0)
    {
      userName = line.trim();
      result = 5;
    }
    else if (count == 1)
    {
      password = line.trim();
      result = 9;
    }
    else
      result = 7;
    
    count++;
    return result;
  }
  
  public boolean shouldContinue()
  {
    // True until two lines have been parsed; after that getChallenge throws.
    return (count < 2);
  }
  
  public boolean isInitResponseAllowed()
  {
    return true;
  }
  
  public String getUserName()
  {
    return userName;
  }
  
  public String getPassword()
  {
    return password;
  }
}
