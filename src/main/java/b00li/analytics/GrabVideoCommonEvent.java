package b00li.analytics;

/**
 * A load, seek or rebuffer: it stays open until it finishes (fin), fails or the session ends
 * (exit); loadTime is how long it took.
 */
class GrabVideoCommonEvent extends GrabVideoEvent {
    final GrabBoolean fin = (GrabBoolean) defineProperty("fin", new GrabBoolean(false));
    final GrabBoolean exit = (GrabBoolean) defineProperty("exit", new GrabBoolean(false));
    final GrabNumber loadTime = (GrabNumber) defineProperty("loadTime", new GrabNumber(false));
    final GrabBoolean noSignal = (GrabBoolean) defineProperty("noSignal", new GrabBoolean(false));
    final GrabString status = (GrabString) defineProperty("status", new GrabString(false));
    final GrabString errcode = (GrabString) defineProperty("errcode", new GrabString(false));
    final GrabString msg = (GrabString) defineProperty("msg", new GrabString(false));

    GrabVideoCommonEvent(String type) {
        super(type);
    }
}
