/*
 * Shows a non-cancelable dialog whose layout id and optional bitmap are passed to newInstance; an
 * optional error message can be set before the view is built. onCreateView inflates the layout and
 * fills the image and message views that have the expected ids. It also makes every touchable
 * ImageButton forward its clicks to the host activity, which onAttach requires to implement
 * OnDialogButtonClickListener. The close button also dismisses the dialog.
 */
package jp.co.solnevan.rirekisyocamera.android.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.solnevan.rirekisyocamera.android.R;

public class CommonDialogFragment extends DialogFragment {

	private static final String ARG_MSG_TEXT = "msg_text";
	private int resId;
	private Bitmap bitmap;
	private String err_msg;
	private TextView errMsgTextView;
	private CommonDialogFragment.OnDialogButtonClickListener onClickListner;
	
	public static CommonDialogFragment newInstance(int resId, Bitmap bmp) {
		CommonDialogFragment fragment = new CommonDialogFragment();
		// resId and the bitmap are kept in fields, not in the arguments bundle, which stays empty.
		fragment.resId = resId;
		fragment.bitmap = bmp;
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(STYLE_NORMAL, R.style.MyDialog);
		// Back presses and outside touches do not dismiss it; the close button does.
		setCancelable(false);
	}

	 @Override
	 public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
	        // Only resId comes back from saved state; the bitmap and message come from this
	        // instance's fields.
	        if(savedInstanceState != null) {
	            resId = savedInstanceState.getInt("resId");
	        }
	        View frame = inflater.inflate(resId, container, false);
	        if (frame instanceof ViewGroup) {
		        for (View v : ((ViewGroup) frame).getTouchables()) {
		            if (v instanceof ImageButton) {
		            	 v.setOnClickListener(new View.OnClickListener() {
		                     @Override
		                     public void onClick(View v) {
		                    	 // The host is told about each click before the close button
		                    	 // dismisses the dialog. Clicks after onDetach are not forwarded.
		                    	 if (onClickListner != null) {
		                    		 onClickListner.onDialogButtonClick(CommonDialogFragment.this, v);
		                    	 }
		                    	 switch (v.getId()) {
		                    	 case R.id.CommonDlgCloseBtn:
		                    		 CommonDialogFragment.this.dismiss();
		                    		 break;
		                    	 }
		                     }
		                 });
		            }
		        }
		    }
	        
	        ImageView image = (ImageView)frame.findViewById(R.id.CommonDlgImage);
	        if (bitmap != null && image != null) {
	        	image.setImageBitmap(bitmap);
	        }
	        errMsgTextView = (TextView)frame.findViewById(R.id.CommonDlgErrMsgText);
	        // setErrorMessage changes the shown text only if called before this point; later calls
	        // just update the field.
	        if (err_msg != null && errMsgTextView != null) {
	        	errMsgTextView.setText(err_msg);
	        }
	            
	        return frame;
	    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			onClickListner = (OnDialogButtonClickListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity + " must implement OnDialogButtonClickListener");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		onClickListner = null;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {    
        super.onSaveInstanceState(outState);  
        outState.putInt("resId", resId);  
    }  

	public void setErrorMessage(String err_msg) {
		this.err_msg = err_msg;
	}

	public interface OnDialogButtonClickListener {
        void onDialogButtonClick(CommonDialogFragment dialogFragment, View view);
    }

}
