/*
 * A dialog with no title bar and a transparent window background. The constructor inflates
 * R.layout.activity_dialog and caches its title, message and two buttons, and every setter then
 * writes to those cached views. The String setters ignore text that CommonUtil.isNull rejects,
 * while the int overloads pass a resource id straight through. The listener-only button setters
 * either attach the listener and show the button, or hide the button when given null.
 */
package com.alnevex.otdrv3rt.view.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alnevex.otdrv3rt.R;
import com.alnevex.otdrv3rt.common.CommonUtil;

public class CustomDialog extends Dialog {
	
	private Context context;
	private TextView dialogTitle;
	private TextView dialogMessage;
	private Button btnConfirm;
	private Button btnCancel;

	/**
	 * @brief get dialog title text
	 * @return String
	 */
	public String getTitle()
	{
		// Guarded against null, unlike the setters, which dereference the cached views directly.
		if(dialogTitle != null)
		{
			return dialogTitle.getText().toString();
		}
		else
		{
			return null;
		}
	}
	
	
	/**
	 * @brief set dialog title text
	 * @param title Title text
	 */
	public void setTitle(String title)
	{
		// Rejected text leaves the previous title in place rather than clearing it.
		if (!CommonUtil.isNull(title))
		{
			dialogTitle.setText(title);
		}
	}

    @Override
    public void  setTitle(int stringId)
    {
		dialogTitle.setText(stringId);
	}

	/**
	 * @brief get dialog message text
	 * @return String
	 */
	public String getMessage()
	{
		if(dialogMessage != null)
		{
			return dialogMessage.getText().toString();
		}
		else
		{
			return null;
		}
	}
	
	
	/**
	 * @brief set dialog message text
	 * @param msg Message text
	 */
	public void setMessage(String msg)
	{
		if (!CommonUtil.isNull(msg))
		{
			dialogMessage.setText(msg);
		}
	}

	/**
	 * @brief set dialog message text with string id
	 * @param id Message text id
	 */
	public void setMessage(int id)
	{
		dialogMessage.setText(id);
	}
	
	
	
	public Button getBtnConfirm() {
		return btnConfirm;
	}

	public void setBtnConfirm(Button btnConfirm) {
		this.btnConfirm = btnConfirm;
	}

	public Button getBtnCancel() {
		return btnCancel;
	}

	public void setBtnCancel(Button btnCancel) {
		this.btnCancel = btnCancel;
	}

	/**
	 * The int is applied as a background drawable resource, not as label text, and the button's
	 * visibility is left as it was.
	 */
	public void setPositiveButton(int stringId, View.OnClickListener lsn)
	{
		btnConfirm.setOnClickListener(lsn);
		btnConfirm.setBackgroundResource(stringId);
	}
	
	public void setNegativeButton(int stringId, View.OnClickListener lsn)
	{
		btnCancel.setOnClickListener(lsn);
		btnCancel.setBackgroundResource(stringId);
	}

	public void  setPositiveButton(View.OnClickListener lsn)
	{
		// GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
		if(lsn == null)
		{
			btnConfirm.setVisibility(View.GONE);
		}
		else
		{
			btnConfirm.setOnClickListener(lsn);
			btnConfirm.setVisibility(View.VISIBLE);
		}
	}
	
	public void setNegativeButton(View.OnClickListener lsn)
	{
		if(lsn == null)
		{
			btnCancel.setVisibility(View.GONE);
		}
		else
		{
			btnCancel.setOnClickListener(lsn);
			btnCancel.setVisibility(View.VISIBLE);
		}
	}
	
	/********************************************
	 *	Constructor & Override methods                   *
	 ********************************************/
	
	public CustomDialog(Context context) {
		super(context);
		
		this.context = context;
		// Must run before setContentView, because Android refuses window features requested after
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Colour 0 is fully transparent, so only the layout's own background is drawn.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		this.setContentView(R.layout.activity_dialog);
		// The lookups must follow setContentView; before it, findViewById finds nothing.
		dialogTitle = (TextView)findViewById(R.id.dialog_title);
		dialogMessage = (TextView)findViewById(R.id.dialog_message);
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnCancel = (Button) findViewById(R.id.btnCancel);
	}
}
