/*
 * Empty abstract base type that DictionaryPanel extends; it declares no members.
 */
package com.draderio.celledit;

public abstract class CategoryPanelBase {
}
