/*
 * Shows the loading_screen layout in a dialog with no title bar, and needs two back presses to
 * dismiss it: the first only shows a toast and sets a flag, the second cancels.
 */
package hk.solvato.npac;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Toast;

public class LoadingDialog extends Dialog{

	private Context mContext;
	/**
	 * Never reset, so once the first back press has set it, every later back press dismisses the
	 * dialog.
	 */
	private boolean isPrompted = false;
	
	public LoadingDialog(Context context) {
		super(context, R.style.LoadingDialog);
		this.mContext = context;
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.loading_screen);
		
	}
	
	@Override
	public void onBackPressed() { 
	   if (!isPrompted){
		   Toast.makeText(this.mContext, this.mContext.getString(R.string.press_again_to_cancel), Toast.LENGTH_SHORT).show();
		   isPrompted = true;
	   }else if (isPrompted){
		   super.onBackPressed();
	   }
	}
}
