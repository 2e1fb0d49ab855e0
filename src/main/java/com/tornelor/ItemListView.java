/*
 * Runs a download or upload through DataTransferClient on an OperationTask while a horizontal
 * ProgressDialog shows progress from 0 to 100, then turns the outcome into an alert. Both
 * operations point the client at one internal TransferCallback, which updates the shared dialog
 * and posts a what 1 (success) or what 2 (error) message to a Handler. The handler builds the
 * alert from the dialog's context. The caller's callback hears onSuccess only when the success
 * alert's button is tapped. progressDialog is replaced on every call, so callbacks act on the
 * newest dialog.
 */
package com.tornelor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;

public class ItemListView {
 
    IncrementalPackager request;
    DataTransferClient service;
	ProgressDialog progressDialog; 
	private TransferCallback listener;
	private ReentrantLock lock=new ReentrantLock();	;
	/**
	 * The caller's callback goes to the IncrementalPackager and into listener, while the client
	 * gets the internal callback only when a task runs.
	 */
	public ItemListView(TransferCallback callback,String rootPath) {
        request=new IncrementalPackager(rootPath,callback);
        service=new DataTransferClient(request);
        this.listener=callback;
    }
	/**
	 * The dialog is shown before execute so that it exists when the first report arrives.
	 * Exceptions from doingOperate reach isErrorHandled, which passes them to the internal onError
	 * with null data, so the plain text is shown.
	 */
	public void download(Context context,final String path){
		OperationTask mTask=new OperationTask(context, "",false,new OperationCallback() {
			@Override
			public Object doingOperate() throws Exception {
				// Set inside the task so the client reports to the internal callback rather than
				// the caller's.
				service.setListener(callback);
				service.importData(path);
				return null;
			}
			@Override
			public boolean resultOperate(Context content, Object result)
					throws Exception {
				
				return false;
			}
			
			@Override
			public void resultCancel(Context context) throws Exception {
				
			}
		}){
			@Override
			public boolean isErrorHandled(Exception e) throws Exception {
				
				callback.onError("下载数据时遇到未知错误，导致下载失败:"+e.toString(), null);
				return true;
			}
		};
		progressDialog = new ProgressDialog(context);  
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
		progressDialog.setCancelable(false);  
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle("数据下载");  
		progressDialog.setMax(100);  
		progressDialog.show();
		mTask.setShowProgress(false);
		mTask.execute();
	}
	/**
	 * Same flow as download, with dbPath, path and type handed unchanged to uploadData.
	 */
	public void upload(Context context,final String dbPath,final String path,final int type){
		OperationTask mTask=new OperationTask(context, "",false,new OperationCallback() {
			@Override
			public Object doingOperate() throws Exception {
				service.setListener(callback);
				service.uploadData(dbPath,path,type);
				return null;
			}
			
			@Override
			public boolean resultOperate(Context content, Object result)
					throws Exception {
				
				return false;
			} 
			
			@Override
			public void resultCancel(Context context) throws Exception {
				
			}
		}){
			@Override
			public boolean isErrorHandled(Exception e) throws Exception {
				
				callback.onError("数据上传时遇到未知错误，导致上传失败:"+e.toString(), null);
				return true;
			}
		};
		progressDialog = new ProgressDialog(context);  
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
		progressDialog.setCancelable(false);  
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setTitle("数据上传");  
		progressDialog.setMax(100);  
		progressDialog.show();
		mTask.setShowProgress(false);
		mTask.execute();
	}
	  
	 
	private TransferCallback callback=new TransferCallback() {
		
		@Override
		public void onSuccess(String message, Object data) {
			// Dismissed before the message is posted, so the progress dialog is gone when the
			// alert opens.
			progressDialog.dismiss();
			Message msg = new Message();
			Bundle b = new Bundle(); 
			b.putString("message", message); 
			msg.setData(b);
			msg.what =1;
			handler.sendMessage(msg);

		}
		
		@Override
		public void onProgress(final int progress, final String message, Object data) {
			// Reported from the background task, so the dialog is changed on the handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.setMessage(message);
					progressDialog.setProgress(progress);
				}
			});

		}
		
		@Override
		public void onError(String message, Object data) {
			progressDialog.dismiss();
			Message msg = new Message();
			Bundle b = new Bundle(); 
			// Non-null data is read as server errors, and each entry's message is appended
			// followed by "\r". For example, entries "a" and "b" give the prefix plus "a\rb\r".
			// Null data shows the message as given.
			if(data!=null){
				@SuppressWarnings("unchecked")
				List<ErrorEntry> errList=(List<ErrorEntry>)data;
				StringBuffer sb=new StringBuffer();
				sb.append("服务器返回错误:");
				for (ErrorEntry errorEntry : errList) {
					sb.append(errorEntry.message+"\r");
				}
				b.putString("message",sb.toString() ); 
			}else{
				b.putString("message", message); 
			}
			msg.setData(b);
			msg.what =2;
			handler.sendMessage(msg);
		}
	};
	/**
	 * The no-argument Handler runs handleMessage on the looper of the thread that constructs this
	 * object.
	 */
	public Handler handler = new Handler() {  
	    
	    @Override
	    public void handleMessage(Message msg) {  
	    	 // Relies on progressDialog, so download or upload must have run before any message
	    	 // arrives.
	    	 AlertDialog.Builder adb = new AlertDialog.Builder(progressDialog.getContext());
	         switch (msg.what) {  
			case 1:{
				// the result is passed on unchanged; only the shown text gets the prefix
				final String m=msg.getData().getString("message");
				String text=m;
				// A success message naming an existing file, such as a downloaded path, gets the
				// completion prefix.
				File file=new File(m);
				if(file.exists())
					text="下载完成："+m;
				// Because the alert is cancelable, closing it with back skips the button, and
				// listener.onSuccess is then not called.
				adb.setCancelable(true).setMessage(text).setPositiveButton(
						"确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int idOfwhich) {
								dialog.dismiss();
								listener.onSuccess(m,null);
								
							}
						});
				final AlertDialog dialog=adb.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				break;
			}
			// Error alerts only close, and nothing is forwarded to listener.
			case 2:
				AlertDialog.Builder builder=new AlertDialog.Builder(progressDialog.getContext());
				builder.setCancelable(true).setMessage(msg.getData().getString("message")).setPositiveButton(
						"确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int idOfwhich) {
								dialog.dismiss();
							}
						});
				final AlertDialog dialog=builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				break;
			} 
	        super.handleMessage(msg);  
	    }
	        
	};
	
}
