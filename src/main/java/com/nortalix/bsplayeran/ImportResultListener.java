/*
 * Receives an import dialog's result: its id, a bit mask of chosen items, the button pressed and a
 * type.
 */
package com.nortalix.bsplayeran;

public interface ImportResultListener
{
	void applyImport(int dlgwhich, int sel, int which, int type);
}
