/*
 * Binds MechatService every time the activity starts and exposes the bound service in mService,
 * then tells a registered listener and the onServiceConnected hook once the binder arrives. On
 * resume the activity registers itself with PlayeApp.instance as a chat callback under the current
 * page index, and onStop undoes both the registration and the binding. It also keeps a single
 * shared loading dialog and sets a title in upper case. The callback methods return false by
 * default so subclasses can override them.
 */
package com.ixvidex.mechat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import com.ralrevik.customview.LoadingDialog;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;
import com.elvalia.mechat.MeChatApp;

public class BaseActivity extends Activity implements MeChatApp.ChatCallback{
	/**
	 * onStop clears this, so a listener set only in onCreate is not called after the activity
	 * restarts.
	 */
	private ConnectionListion connectionListion=null;
	
	/**
	 * Page index passed to registerCallback in onResume, so setPage must run before onResume to
	 * take effect.
	 */
	private int iCurrPage=0;
	private String sPageTitle;
	
	private LoadingDialog loadingDialog;
	
	private ServiceConnection mConnection;
	/**
	 * Holds a value only between a successful connection and the next disconnect or onStop.
	 */
	public MechatService mService =null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	}

	protected void onServiceConnected()
	{
		
	}

	protected void onServiceDisconnected()
	{
		
	}

	public interface ConnectionListion{
		public void ConnectionNotify();
	}
	
	public void setOnConnectionListion(ConnectionListion lis){
		this.connectionListion=lis;
	}
	
	public void setPage(int idx){
		this.iCurrPage=idx;
	}
	
	@Override
	protected void onStart()
	{
		// A new connection object is created on each start because onStop discards the previous
		// one.
		mConnection = new ServiceConnection() 
		{

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A binder of any other type is ignored and mService stays null.
				if(service instanceof MechatService.MechatBinder)
				{
					mService = ((MechatService.MechatBinder)service).getService();

					// The listener is notified before the subclass hook runs.
					if(connectionListion!=null){
						connectionListion.ConnectionNotify();
					}
					BaseActivity.this.onServiceConnected();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
				BaseActivity.this.onServiceDisconnected();
			}

		};
		// Cleared before binding so code cannot use a reference from the previous start until the
		// new connection arrives.
		mService = null;
		bindService(new Intent(this, MechatService.class), mConnection, Context.BIND_AUTO_CREATE);
		Common.LogEx("base activity onstart:"+this.getClass().getSimpleName());

		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		String className=this.getClass().getSimpleName();
		PlayeApp.instance.registerCallback(iCurrPage, this);
		Common.LogEx("base activity onResume:"+className);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Common.LogEx("base activity onStop:"+this.getClass().getSimpleName());
		PlayeApp.instance.unregisterCallback(this);

		// 关闭服务
		if(mConnection!=null){
			unbindService(mConnection);
		}
		mService = null;
		mConnection=null;
		connectionListion=null;
	}

	@Override
	protected void onDestroy() {
		Common.LogEx("base activity onDestroy"+this.getClass().getSimpleName());

		super.onDestroy();
		// The dialog is hidden after super.onDestroy.
		HideProgressDialog();
	}
	
	@Override
	public boolean msgCallback(int cmd, Object obj) {
		return false;
	}
	
	@Override
	public boolean msgCallback(int result_state, int cmd_type, Object obj) {
		return false;
	}
	
	@Override
	public boolean msgPercent(int cmd, int idx, Object obj) {
		return false;
	}	
	
	public void sendCallback(int cmd,Object obj){
		
	}
	
	public void receivedCallback(Object obj){
		
	}
	
	public boolean showMessageTip(int cmd, Object obj) {
	
		return false;
	}
	

	@Override
	public boolean showMessageTip(int result_state, int cmd_type, Object obj) {
	
		return false;
	}
	
	
	public boolean showPercent(int all, int percent) {
	
		return false;
	}

	public boolean showPercent(int all, int per, Object obj){
		return	false;
	}
	//加载框
	public LoadingDialog ShowProgressDialog(Context context){
		
		// The dialog is built once, with the first context passed in. A dialog that is already
		// showing is returned as is, without restarting the spin.
		if(loadingDialog==null)
			loadingDialog=new LoadingDialog(context);
		else if(loadingDialog.isShowing())
			return loadingDialog;
		
		loadingDialog.startSpinning();
		loadingDialog.show();
		return loadingDialog;
	}
	
	public void HideProgressDialog(){
		
		if(loadingDialog!=null && loadingDialog.isShowing()){
			loadingDialog.stopSpinning();
			loadingDialog.dismiss();
		}
	}
	
	public void setNormalTitle(int id){
		 String title = getString(id);
		 if (title!=null) 
			setNormalTitle(title);
		
	}
	
	public void setNormalTitle(String title){
		setNormalTitle(title, true);
	}
	
	/**
	 * bset only matters on the title_bar_name fallback. When tvTitle exists, sPageTitle is left
	 * unchanged. For example, "chat" is shown as "CHAT".
	 */
	public void setNormalTitle(String _title,boolean bset){
		if(_title!=null){
			// 转大写
			 String title = _title.toUpperCase();
			TextView tv =  (TextView) findViewById(R.id.tvTitle);
			if(tv==null){
				tv = (TextView) findViewById(R.id.title_bar_name);	
				if(tv!=null)
					tv.setText(title);
				
				if(bset) sPageTitle = title;
			}else{
				tv.setText(title);
			}
		}
	}
}
