/*
 * Mp3Decoder.process throws this when the native decode returns -1.
 */
package jp.co.obraria.appli.android.lsnemp3voiceplayer;

public class ProcessFailureException extends Exception {
    private static final long serialVersionUID = 3210080919692764091L;
}
