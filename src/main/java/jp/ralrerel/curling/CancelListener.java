package jp.ralrerel.curling;

import android.content.DialogInterface;

/**
 * The Cancel button of the text-entry dialog: hands back no text, as input result 2, which the
 * view takes as nothing entered.
 */
class CancelListener implements DialogInterface.OnClickListener
{
	private final CurlingView view;

	CancelListener(CurlingView view)
	{
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		view.inputResultText = "";
		// The dialog is closed, so the next comment prompt may open one again.
		view.inputShown = false;
		view.inputResultType = 2;
	}
}
