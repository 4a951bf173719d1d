package com.bramefen.onetouchrecord;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * 공통 Dialog 클래스
 */
public abstract class LchDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener{
	private EditText input;
	private View view;
	private String type = "";
	private String etcStr = "";
	
	/**
	 * Type "prompt" shows custom_prompt with an input field prefilled from etcStr. Any other type
	 * shows custom_confirm. Type "alert" gets no cancel button.
	 */
	public LchDialog(Context context, String title, String msg, String type, String etcStr) {
    	super(context);
    	setTitle(title);
    	this.etcStr = etcStr;
		this.type = type;
		if ("prompt".equals(type)) {
	    	view = View.inflate(context, R.layout.custom_prompt, null);
	    	
	    	// etcStr 값이 있다면 input에 보여주기
	    	input = view.findViewById(R.id.input);
	        if(! "".equals(etcStr)) {
	        	input.setText(etcStr);
	        }
	        
	        // custom_prompt 레이아웃을 대화상자에 셋팅
	        setView(view);
	        
	        TextView msgTxt = view.findViewById(R.id.msg);
	        if(! "".equals(msg)) {
	        	msgTxt.setText(msg);
	        } else {
	        	msgTxt.setVisibility(View.GONE);
	        }
		} else {
			view = View.inflate(context, R.layout.custom_confirm, null);
			setView(view);
			TextView msgTxt = view.findViewById(R.id.msg);
	        if(! "".equals(msg)) {
	        	msgTxt.setText(msg);
	        } else {
	        	msgTxt.setVisibility(View.GONE);
	        }
		}
    	
    	// 취소 버튼 
    	if(! "alert".equals(type)) {
    		setNegativeButton(R.string.cancel, this);
    	}
        // 확인 버튼
        setPositiveButton(R.string.ok, this);
        
    }

	// The builder's positive button always dismisses, so after show it is pointed at onClick,
	// which dismisses only when onOkClicked returns true.
	@Override
	public AlertDialog show() {
		final AlertDialog dialog = super.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LchDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
			}
		});
		return dialog;
	}

	// 확인시
	public abstract boolean onOkClicked(String input, String etcStr);

	// 취소시 dialog 종료
	public void onCancelClicked(DialogInterface dialog) {
        dialog.dismiss();
    }

	// 확인이면 prompt 입력값과 etcStr을 onOkClicked로 넘기고, 그 외에는 onCancelClicked 호출
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
        	String value = "";
        	// For confirm and alert types value stays "", so onOkClicked never receives null.
        	if("prompt".equals(type) && view != null) {
        		value = input.getText().toString();
        	}
            // dismiss is called only when onOkClicked returns true.
            if (onOkClicked(value, etcStr)) {
            	dialog.dismiss();
            }
        } else {
            // Every button other than positive goes to onCancelClicked.
            onCancelClicked(dialog);
        }
    }
}
