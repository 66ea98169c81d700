package jp.co.obraria.iab;

/**
 * The outcome of a billing operation: the store's response code (or one of IabHelper's own,
 * below -1000) and a message.
 */
public final class IabResult {
    final int response;
    final String message;

    IabResult(int response, String message) {
        this.response = response;
        // Example: "Success" becomes "Success (response: 0:OK)".
        this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public boolean isSuccess() {
        // Only response 0 counts as success.
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
