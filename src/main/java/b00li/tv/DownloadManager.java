package b00li.tv;

/**
 * The owner a Download keeps a reference to. Nothing in the app creates downloads through it yet.
 */
public class DownloadManager {
}
