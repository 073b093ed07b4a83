// Stand-in for Samsung's private framework class android.sec.clipboard.data.ClipboardData
// (device SDK, not to be had): a clip of one format (2 text, 4 HTML fragment, 5 URI, 6 intent).
package android.sec.clipboard.data;

public abstract class ClipboardData {
    private final int format;

    protected ClipboardData(int format) {
        this.format = format;
    }

    public int GetFomat() {
        return format;
    }
}
