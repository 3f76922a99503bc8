package privaza.android.baselib.callbacks;

/**
 * Told when the user has confirmed a message.
 */
public interface SuccessCallback {
    /**
     * Carries no data: the receiver learns only that the user confirmed.
     */
    void onSuccess();
}
