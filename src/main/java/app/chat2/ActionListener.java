package app.chat2;

/**
 * Callback pair for the Home key and the recent apps key.
 */
public interface ActionListener {
    public void onRecentAppsPressed();

    public void onHomePressed();
}
