package b00li.analytics;

/**
 * The player's details. Nothing fills them yet, so the object is empty and never sent.
 */
public class GrabPlayerInfo extends GrabObject {
    GrabPlayerInfo() {
        super(false);
    }
}
