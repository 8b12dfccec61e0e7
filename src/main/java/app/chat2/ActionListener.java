package app.chat2;

/**
 * Callback pair for a choice that the user either cancels or accepts.
 */
public interface ActionListener {
    public void onCancel();

    public void onAccept();
}
