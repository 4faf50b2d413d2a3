/*
 * Keeps a queue of issues to download and starts one ImagePagesDownloader task, handed this
 * controller, on a five-thread pool whenever none is marked running. The constructor re-queues
 * issues the database still marks as downloading and starts work. finishDownload and
 * cancelDownloadIssue drop an issue from the queue and start the next one while entries remain.
 * The queue is shared across threads and is locked on the list itself. inDownload and
 * lastTaskDownload together mark a running task.
 */
package com.maven.mavenflip.downloader;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.R;
import com.maven.mavenflip.ViewActivity;
import com.maven.mavenflip.adapter.PagesAdapter;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloaderController {
	
	
	private ArrayList<InDownload> inDownloads = new ArrayList<DownloaderController.InDownload>();
	private AtomicInteger mDownloadsNumbers = new AtomicInteger(3);
	/**
	 * finishDownload decrements this counter but never takes it below zero.
	 */
	private AtomicInteger mDownloadsNumbersNow = new AtomicInteger(0);

	private Context context;
	private ImagePagesDownloader lastTaskDownload;
	public boolean inDownload = false;
	public ExecutorService threadPoolExecutor;
	private Repository datasource;
	public String TagDownload="DOWNLOAD";
	private final MavenFlipApp App;
	
	/**
	 * Queue entry whose downloadStatus is 0 when queued and 1 once getIssueToDownload hands the
	 * issue out.
	 */
	private class InDownload{
		public Issue issue;
		public int downloadStatus;
		public int Max;
		@SuppressWarnings("unused")
		public int Position;
	}
	
	/**
	 * The context must be the MavenFlipApp instance or the casts throw. Each restored issue also
	 * gets status 10 and a tracking event through insertIssueToDownload. The pool is created
	 * before executeDownloadList runs because that method submits to it.
	 */
	public DownloaderController(Context ctx){
		
		context = ctx;
		App=(MavenFlipApp) context;
		datasource=((MavenFlipApp)context).getDatasourcereadonly();
		
		//adiciona automaticamente aquelas que estavam em download(por exemplo usuário saiu do app antes de terminar o download)
		ArrayList<Issue> issuesTemp=datasource.getAllIssueInDownloads();
		for (Issue issue : issuesTemp) {
			insertIssueToDownload(issue);
		}
		//a força das threads
		threadPoolExecutor=Executors.newFixedThreadPool(5);
		
		executeDownloadList();		
	}
	
	/**
	 * Appends without a duplicate check, which addIssueforDownload does instead. It then saves
	 * status 10 on the issue and sends an analytics event.
	 */
	public void insertIssueToDownload(Issue i){
		InDownload indownload=new InDownload();
		indownload.issue=i;
		indownload.downloadStatus=0;
		Log.d(TagDownload,"INSERINDO REVISTA PARA DOWNLOAD: " + i.getTitulo());
		synchronized(inDownloads){
			inDownloads.add(indownload);
		}
		i.setDownloadStatus(10);
		datasource.updateIssueDownload(i);
		
		Tracker t=App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER);
		 // Build and send an Event.
		 t.send(new HitBuilders.EventBuilder()
		     .setCategory("Cliques "+App.getString(R.string.ga_costumer))
		      .setAction("Download de edição")
		      .setLabel(i.getTitulo())
		      .build());
	}
	
	/**
	 * Returns the head without removing it, so repeated calls give the same issue until
	 * finishDownload or cancelDownloadIssue drops it. Returns null when the queue is empty.
	 */
	public Issue getIssueToDownload(){
		
		synchronized(inDownloads){
			if(inDownloads.isEmpty()){
				return null;
			}
			Issue issue= inDownloads.get(0).issue;
			inDownloads.get(0).downloadStatus=1;
			return issue;
		}
		
	}
	
	
	public void executeDownloadList(){
		
		//antes de chamar a execução da lista de downloads, verifique se o ultimo download foi realmente terminado
		if(inDownload && lastTaskDownload!=null ){
			Log.d("DOWNLOAD","Iniciando");
			return;
		}
		//verifique conexão									
		if(!App.isOnline()){
			// When offline the queue is kept, so a later restartDownload or addIssueforDownload
			// can start it.
			inDownload=false;
			Toast.makeText(context, "Sem conexão com a internet, tente mais tarde.", Toast.LENGTH_LONG).show();
			return;
		}
			// Both fields set here are what the guard above checks on the next call.
			inDownload=true;	
			lastTaskDownload=new ImagePagesDownloader(context,this);
			lastTaskDownload.executeOnExecutor(threadPoolExecutor, new Void[0]);
	}
	
	/**
	 * The finished issue is removed and the running state cleared before executeDownloadList is
	 * called; otherwise its guard would return at once and the queue would stall.
	 */
	public void finishDownload(Issue i){
		
		if(i!=null){
			removeFromDownloadIssue(i.getDbId());
		}
		
		inDownload=false;
		lastTaskDownload=null;
	
		//se a lista de downloads não está vazia, inicie o próximo
		if(inDownloads.size()>0){
			executeDownloadList();
		}
		
		Log.d(TagDownload,"tjrs FINISH DOWNLOAD "+ mDownloadsNumbersNow.intValue());
		if(mDownloadsNumbersNow.intValue()>0){
			mDownloadsNumbersNow.decrementAndGet();
		}
		
		
		// The reader's pages are reloaded only when an adapter exists and PagesAdapter reports a
		// page download with a successful web view. The flags switch from downloading to updating
		// before the adapter is notified.
		if(ViewActivity.mAdapter!=null  && PagesAdapter.downloadingPage && PagesAdapter.webviewSuccess){
			try{
				App.pages=datasource.getAllPage(i.getDbId(),false);
				PagesAdapter.downloadingPage=false;
				PagesAdapter.updatingPage=true;
				ViewActivity.mAdapter.notifyDataSetChanged();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Linear search by dbId that removes only the first match; an unknown id changes nothing.
	 */
	private void removeFromDownloadIssue(int id_issue){
		synchronized(inDownloads){
			int positionToRemove=-1;
			for (int i = 0; i < inDownloads.size(); i++) {
				if(inDownloads.get(i).issue.getDbId()==id_issue){
					positionToRemove=i;
					break;
				}
			}
			if(positionToRemove>-1){
				inDownloads.remove(positionToRemove);
			}
		}
		
	}

	/**
	 * Compares dbId, not object identity, so an Issue freshly loaded from the database matches a
	 * queued one.
	 */
	public boolean inDownloadIssue(Issue i){
		synchronized(inDownloads){
			for (InDownload entry : inDownloads) {
				if(entry.issue.getDbId()==i.getDbId()){
					return true;
				}
			}
			return false;
		} 
	}
	
	/**
	 * Calling this twice with the same id queues the issue once, and the second call only starts
	 * the queue if nothing is running.
	 */
	public void addIssueforDownload(int id_issue){
		
		Log.d(TagDownload,"tjrs INICIANDO DOWNLOAD DE  : " + id_issue);
		Issue issue=datasource.getIssue(id_issue);
		
		if(!inDownloadIssue(issue)){
			insertIssueToDownload(issue);
		}
		
		//se nenhum download estava iniciado, inicie AGORA ;)
		if(!inDownload){
			executeDownloadList();
		}
	}
	
	public void restartDownload(){
		executeDownloadList();
	}
	
	public void cancelDownloadIssue(int dbId){
		try{
			removeFromDownloadIssue(dbId);
			// Only a running task whose id_notification equals dbId is cancelled; any other
			// running task goes on.
			if(lastTaskDownload!=null && lastTaskDownload.id_notification==dbId){
				lastTaskDownload.cancel(true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The guard in executeDownloadList stops this from starting a second task while one is
		// still marked running.
		if(inDownloads.size()>0){
			executeDownloadList();
		}
	}
}
