/*
 * Empty marker interface; DictionaryPanel is the class shown implementing it.
 */
package com.draderio.strings;

public interface PanelMarker {
}
