/*
 * Replays locally stored payment transactions that are still pending, checking each one's status
 * URL in turn and removing entries that are settled or have been retried too often.
 * doProcessTransaction loads the list from TransactionDataSource and shows a progress dialog.
 * doLoopProcessTransaction walks the shared index: it deletes already-settled entries at once and
 * starts a GetStatusTask for the rest. Each task's onPostExecute records the reply and calls the
 * loop again, so only one status check runs at a time. When the index passes the end, the dialog
 * closes and the listener gets the list and isFinishProcessing; a null reply ends the pass early
 * with false.
 */
package com.ralravel.zalo.zalosdk.common;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ralravel.zalo.devicetrackingsdk.Constants;
import com.ralravel.zalo.zalosdk.http.HttpClientRequestEx;
import com.ralravel.zalo.zalosdk.payment.direct.PaymentProcessingDialog;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloTransactionListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionHelper{
	Activity owner;
	TransactionDataSource dataSource;
	PaymentProcessingDialog processingDlg;
	ZaloTransactionListener listener;
	List<Transaction> transactions = new ArrayList<Transaction>();
	
	/**
	 * sizeList is taken once per pass, and index is the next list position the loop will visit.
	 */
	int sizeList;
	int index = 0;
	int status = 0;
	/**
	 * Cleared as soon as any polled transaction still reports status 0 or no readable status, and
	 * then handed to the listener when the pass ends.
	 */
	boolean isFinishProcessing = true;
	
	public TransactionHelper(Activity owner) {
		this.owner = owner;
		
		dataSource = new TransactionDataSource(owner);
		
		processingDlg = new PaymentProcessingDialog(owner, new PaymentProcessingDialog.OnCloseListener() {
			
			@Override
			public void onClose() {
				processingDlg.hideView();
			}
		});
	}
	
	public int getUncompletedTransactionNumber(){
		return dataSource.getListTransaction().size();
	}
	
	public void doProcessTransaction(ZaloTransactionListener listener){
		this.listener = listener;
		
		transactions = dataSource.getListTransaction();
		sizeList = transactions.size();
		if (sizeList > 0){
			processingDlg.showProcessingTransactionView("Đang xử lý\n(1/" + sizeList + ")");
			doLoopProcessTransaction();
		} else {
			// With nothing stored, the listener gets a null list and the current
			// isFinishProcessing value instead of a list.
			listener.onComplete(null, isFinishProcessing);
			Toast.makeText(owner, "Giao dịch đã xử lý hết", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void doLoopProcessTransaction(){
		if (index < sizeList){
			Transaction transaction = transactions.get(index);
			// An entry retried more than five times, or with any non-zero status, counts as done:
			// it is deleted and the loop recurses straight to the next position without a network
			// call.
			if (transaction.retry > 5 || transaction.status != 0){
				dataSource.deleteTransaction(transaction.appTranxID);
				index++;
				doLoopProcessTransaction();
			} else {
				GetStatusTask task = new GetStatusTask();
				task.transaction = transaction;
				task.index = index;
				// index is advanced right after execute, before the task finishes; the task keeps
				// its own copy for writing back and for the progress text.
				task.execute((Void[])null);
				index++;
			}
		} else {
			processingDlg.closeViewImmediately();
			listener.onComplete(transactions, isFinishProcessing);
		}
	}
	
	class GetStatusTask extends AsyncTask<Void, Void, JSONObject>
	{
		/**
		 * Polling budget in milliseconds for one transaction.
		 */
		public long timeOut = 10000;
		public int index = 0;
		public Transaction transaction; 
		@Override
		protected JSONObject doInBackground(Void... params)
		{
			StringBuilder content = new StringBuilder();
			try
			{
				// statusUrl is stored URL-encoded and is decoded before the query is appended; if
				// decoding fails the request holds only the query part.
				content.append(URLDecoder.decode(transaction.statusUrl, "utf-8"));
			}
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
			content.append("?zacTranxID=").append(transaction.zacTranxID);
			content.append("&UDID=").append(transaction.UDID);
			content.append("&from=").append(transaction.from);
			content.append("&version=").append(Constants.VERSION);
			HttpClientRequestEx request = new HttpClientRequestEx(HttpClientRequestEx.Type.POST, content.toString());
			JSONObject data = null;
			int interval = 1000;
			long startTime = System.currentTimeMillis();
			try
			{
				// Poll until the server reports a final status or the timeout elapses
				while (System.currentTimeMillis() - startTime <= timeOut)
				{
					// With a one-second interval and a 10000 ms budget, a transaction gets about
					// ten requests plus their own time. A reply stops the loop only when e is
					// non-negative and status is non-zero.
					data = request.getJSON();
					int ec = data.getInt("e");
					if (ec >= 0){
						if (data.getInt("status") != 0){
							break;
						}
					}
					Thread.sleep(interval);
				}
				// The reply returned is from one more request made after the loop, not the one
				// that ended it.
				data = request.getJSON();
				
			}
			catch (Exception e)
			{
				// Any failure, such as a missing "e" key or a null reply, lands here and leaves
				// data as the last value assigned, possibly null.
				e.printStackTrace();
			}
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			return data;
		}
		
		@Override
		public void onPostExecute(JSONObject result)
		{
			if(result == null){
				Toast.makeText(owner, "Có lỗi xảy ra. Vui lòng thử lại sau",
					Toast.LENGTH_SHORT).show();
				processingDlg.closeViewImmediately();
				listener.onComplete(transactions, false);
			} else {
				try {
					int status = result.getInt("status");
					// retry grows once per reply. Example: an entry at retry 5 becomes 6 and is
					// deleted below even if its status is still 0.
					transaction.retry++;
					transaction.status = status;
					if (result.has("amount")){
						transaction.amount = result.getLong("amount");
					}
					// Writing back at the task's index lets the listener see the new status and
					// amount in the list it receives.
					transactions.set(index, transaction);
					
					if (transaction.retry > 5 || status != 0){
						dataSource.deleteTransaction(transaction.appTranxID);
					} else {
						dataSource.updateTransaction(transaction);
					}
					
					if (result != null){
						try {
							result.put("resultCode", 1);
							result.put("shouldStop", true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (status == 0){
						isFinishProcessing = false;
					}
					
					// Shows the next entry's number. Example: index 0 of 3 shows "(2/3)"; the last
					// entry leaves the text unchanged.
					if (index < sizeList - 1){
						processingDlg.updateProcessingTransactionView("Đang xử lý\n(" + (index + 2) + "/" + sizeList + ")");
					}
					
					doLoopProcessTransaction();
				} catch (JSONException e) {
					e.printStackTrace();
					// a reply without a readable status leaves this one pending; the pass goes on
					isFinishProcessing = false;
					doLoopProcessTransaction();
				}
			}
		}	
	}
}
