package unnamed;

/**
 * Marks a web view whose loads go straight to the platform, bypassing the wrapper's rewriting.
 */
public interface NativeWebView {
}
