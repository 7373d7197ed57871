/*
 * Asks whether to replace an existing project of the same name, rename the new one, or cancel.
 */
package com.gardaria.zaldalix.ui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class ReplaceProjectDialog extends MessageDialog {
	/**
	 * The constants match the order of the button labels, so they compare directly with the index
	 * open() returns. Replace is the default button.
	 */
	public static final int REPLACE = 0;
	public static final int CREATE_NEW = 1;
	public static final int CANCEL = 2;

	public ReplaceProjectDialog(Shell parentShell) {
		super(parentShell, "Conflit", null, "Un projet avec le même nom existe déja!", MessageDialog.QUESTION, REPLACE,
				"Remplacer", "Renommer", "Annuler");
	}

}
