/*
 * Sends an event, given either as an integer id or as a name, to the matching overload of a_2.a.
 */
package jp.co.obraria.appli.android.kb;

import it.partytrack.sdk.a_2;

public class PartytrackAndroid {
  public static final int      APP_ID  = 0;
  public static final String APP_KEY = "YOUR_PARTYTRACK_APP_KEY";
  public static void sendEventWithIDPartytrack(final int pEventId) {
    a_2.a(pEventId);
  }
  public static void sendEventWithNamePartytrack(final String pEventName) {
    a_2.a(pEventName);
  }
}
