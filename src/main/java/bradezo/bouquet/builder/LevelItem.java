/*
 * A mutable record of one picker item's lock state, read and changed through getState and
 * setState; the name is set once and has no getter.
 */
package bradezo.bouquet.builder;

/**
 * The lock state of one picker item, "lock" or "unlock"; lists of these are stored as JSON.
 */
public class LevelItem {
    private String name;
    private String state;

    public LevelItem(String name, String state) {
        this.name = name;
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
