/*
 * Decides whether a grid tap opens an item or toggles its selection.
 */
package mr.ultrasound.ultrasync.main;

public enum ClickMode {
	ItemClickMode,
	ItemLongClickMode
}
