package jp.co.obraria.iab;

/**
 * A billing operation that failed, with its result.
 */
public final class IabException extends Exception {
    private static final long serialVersionUID = 1L;

    final IabResult result;

    IabException(IabResult result) {
        // The message already has the response description appended by IabResult.
        super(result.message);
        this.result = result;
    }

    IabException(int response, String message) {
        this(new IabResult(response, message));
    }
}
