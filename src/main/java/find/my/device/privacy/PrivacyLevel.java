package find.my.device.privacy;

/**
 * Who may see the user on the map; value is the code sent as VisFl.
 */
public enum PrivacyLevel {
    FRIENDS("1");

    public final String value;

    PrivacyLevel(String value) {
        this.value = value;
    }
}
