package jp.ralrerel.curling;

import android.content.DialogInterface;

/**
 * The OK button of the text-entry dialog: hands the entered text to the view, whose run loop
 * applies it as input result 1.
 */
class OkListener implements DialogInterface.OnClickListener
{
	private final CurlingView view;

	OkListener(CurlingView view)
	{
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The text is set first: the run loop acts as soon as the type is not 0.
		view.inputResultText = view.inputField.getText().toString();
		// The dialog is closed, so the next comment prompt may open one again.
		view.inputShown = false;
		view.inputResultType = 1;
	}
}
