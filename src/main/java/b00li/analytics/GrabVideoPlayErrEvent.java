/*
 * A video event of type "error", stamped with the time it is created, that adds an error code, a
 * message and a status.
 */
package b00li.analytics;

class GrabVideoPlayErrEvent extends GrabVideoEvent {
    final GrabString errcode = (GrabString) defineProperty("errcode", new GrabString(false));
    final GrabString msg = (GrabString) defineProperty("msg", new GrabString(false));
    final GrabString status = (GrabString) defineProperty("status", new GrabString(false));

    GrabVideoPlayErrEvent() {
        super("error");
    }
}
