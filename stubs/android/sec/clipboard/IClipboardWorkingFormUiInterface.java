// Stand-in for Samsung's private framework interface android.sec.clipboard.IClipboardWorkingFormUiInterface
// (device SDK, not to be had): a clipboard UI hook, only passed around.
package android.sec.clipboard;

public interface IClipboardWorkingFormUiInterface {
}
