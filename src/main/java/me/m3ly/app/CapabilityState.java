package me.m3ly.app;

/** Whether a capability is qualified in this build, as written in diagnostics. */
public enum CapabilityState {
    AVAILABLE("available"),
    NOT_QUALIFIED("not_qualified");

    private final String wireName;

    CapabilityState(String wireName) {
        this.wireName = wireName;
    }

    public String wireName() { return wireName; }
}
