/*
 * Names shared by the token registration code: the local broadcast action sent when registration
 * ends, and the shared-preferences keys for the token and its flag.
 */
package co.mobiwise.fastgcm;

public class Constants {
  public static final String INTENT_REGISTRATION_COMPLETE = "registration_completed";
  public static final String SHARED_KEY_TOKEN = "token";
  public static final String SHARED_KEY_HAS_TOKEN = "has_token";
}
