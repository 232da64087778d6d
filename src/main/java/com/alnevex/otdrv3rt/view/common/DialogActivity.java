/*
 * An activity that picks what to show from the int extra EXTRA_KEY_DIALOG_NO and hides its own
 * layout, so it serves only as a host. The two Bluetooth numbers start a system request for result
 * and finish in onActivityResult. The client path also broadcasts a completion action and returns
 * RESULT_OK. Any other number goes to createDialog, which builds the network-error CustomDialog
 * for DIALOG_NETWORK_ERROR and returns null for anything else.
 */
package com.alnevex.otdrv3rt.view.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.alnevex.otdrv3rt.R;
import com.alnevex.otdrv3rt.common.LogUtil;

public class DialogActivity extends Activity {
    
	private final String TAG = "DialogActivty";
	private Context context;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they share values
	 * with the dialog numbers but are a separate set.
	 */
	private	static	final	int	RESULT_BT_TURN_ON_CLIENT = 1;
	private	static	final	int	RESULT_BT_TURN_ON_SERVER = 2;
	private int	dialogNo;
	private RelativeLayout	rootLayout;
	
	public static final String EXTRA_KEY_DIALOG_NO = "DIALOG_NO";	///< Dialog type
	public static final String	EXTRA_KEY_OBJECT	=	"OBJECT";
	public	static	final	int	DIALOG_BT_TURN_ON_CLIENT		=	1;
	public	static	final	int	DIALOG_BT_TURN_ON_SERVER		=	2;
	public	static	final	int	DIALOG_NETWORK_ERROR		=	3;
	
	/********************************************
	 *	Activity life cycle methods                  *
	 ********************************************/

	@Override
    public void onCreate(Bundle savedInstanceState) {
		context	=	this;
        super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_dialog);
		rootLayout = (RelativeLayout) this.findViewById(R.id.rootLayout);
		// Hidden so the system prompt or the CustomDialog is all the user sees.
		rootLayout.setVisibility(View.GONE);
		// 파라미터 확인 아래 있음
		dialogNo = this.getIntent().getIntExtra(DialogActivity.EXTRA_KEY_DIALOG_NO, -1);
		
		// A missing extra reads as -1 and takes the default branch, where createDialog returns
		// null and no dialog is shown.
		switch(dialogNo)
		{
		    case    DIALOG_BT_TURN_ON_SERVER://블루투스 서건 오픈
				LogUtil.d(TAG, "Bluetooth 서버로 켜기~~~ ");
				Intent DiscoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				// A duration of 0 asks Android for discoverability with no time limit.
				DiscoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
				// The answer arrives in onActivityResult under RESULT_BT_TURN_ON_SERVER, which
				// only finishes the activity.
				startActivityForResult(DiscoverableIntent, RESULT_BT_TURN_ON_SERVER);
				break;
			case    DIALOG_BT_TURN_ON_CLIENT://블루투스 클라이언트 오픈
				LogUtil.d(TAG, "Bluetooth 클라이언트로 켜기~~~ ");
				Intent DiscoveryIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(DiscoveryIntent, RESULT_BT_TURN_ON_CLIENT);
				break;
			default:
				CustomDialog	dialog	=	createDialog(dialogNo);
				if (dialog != null) {
					dialog.show();
				}
				break;
		}
    }
	
	/********************************************
	 *	Auxiliary methods                  *
	 ********************************************/


	/**
	 * @brief Dialog Create를 위한 메소드
 	 * @param [in]	dialogNo  다이얼로그 UI ID
	 * @return CustomDialog       다이얼로그 객체 반환
	 */
	protected CustomDialog createDialog(int dialogNo)
	{
		// Built before the switch; for an unknown number it is discarded and null is returned.
		final CustomDialog	customDialog	=	new CustomDialog(context);
		switch(dialogNo)
		{
			case DIALOG_NETWORK_ERROR	: 	// Network 오류
			{
				LogUtil.d(TAG, "Network Error Listen!!");
				
				customDialog.setTitle(this.getResources().getString(R.string.common_dialog_title));
				customDialog.setMessage(this.getResources().getString(R.string.network_error));
				
				customDialog.setPositiveButton(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed before the host activity finishes.
						customDialog.dismiss();
						finish();
					}
				});
				// A null listener hides the cancel button, leaving a single confirm button.
				customDialog.setNegativeButton(null);
				break;
			}
			default:
				return null;
		}
		
		return customDialog;
	}	
	
	
	/********************************************
	 *	Override methods                             *
	 ********************************************/
    @Override
    protected	void	onActivityResult	(	int	requestCode,	int	resultCode,	Intent	data	)
    {
		switch	(requestCode)
		{
			// Both Bluetooth cases act on the request code alone; resultCode is never read.
			case	RESULT_BT_TURN_ON_CLIENT://블루투스 클라이언트 종료
				LogUtil.d(TAG, "End of Bluetooth Client setting");
				Intent	intent = new Intent();
				// Receivers elsewhere listen for this action to learn that the enable prompt has
				// closed.
				intent.setAction("kr.co.freesoft.BLUETOOTH_DIALOG_COMPLETED");
				sendBroadcast(intent);
				setResult(RESULT_OK);
				finish();
				break;
			case	RESULT_BT_TURN_ON_SERVER://블루투스 서버 종료
				LogUtil.d(TAG, "End of Bluetooth Server setting");
				finish();
				break;
			default:
				break;
		}
		
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    
}
