/*
 * Binds a list of Issue objects to grid rows: getView inflates or reuses a row, fills in the
 * cover, title, edition line, favourite icon and download state, and attaches listeners that open,
 * favourite, cancel, update or delete the issue. Each row whose issue is downloading gets an
 * UpdateTimeTask. It polls the repository on a Timer thread and posts progress changes to the UI
 * thread. The touch listeners share the disabledClick flag and the sequencesOfAction counter, and
 * mButtonIssue checks both before it opens an issue. The refresh methods copy download and
 * favourite fields from the repository into the held list, then redraw.
 */
package com.maven.mavenflip.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.maven.mavenflip.MavenFlipApp;
import com.maven.mavenflip.MyDownloadsActivity;
import com.maven.mavenflip.NewsStandActivity;
import com.maven.mavenflip.R;
import com.maven.mavenflip.db.Repository;
import com.maven.mavenflip.model.Issue;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.TextViewMaven;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class IssueAdapter extends BaseAdapter {

	/**
	 * Backing list read by position in getView; updateMyDownloads and setIssues replace it with
	 * another list.
	 */
	private ArrayList<Issue> issues;
	/**
	 * Cast to NewsStandActivity, MyDownloadsActivity, MavenFlipBaseActivity or Activity on
	 * different paths, so it must be an Activity for timer ticks, issue clicks and updateAllIssues
	 * to work.
	 */
	private Context context;
	private MavenFlipApp App;
	/**
	 * Read-only repository from the application, used for fresh Issue state by the favourite
	 * toggles, the timers and the refresh methods.
	 */
	private Repository datasource;
	/**
	 * While true, mButtonIssue drops clicks instead of opening the issue; a favourite or remove
	 * touch sets it while the finger is down, and so do four thumbnail moves.
	 */
	private boolean disabledClick;
	/**
	 * Counts ACTION_MOVE events on thumbnails of the downloads screen, shared across all rows; it
	 * is reset only when mButtonIssue drops a click after four or more moves.
	 */
	private int sequencesOfAction=0;

	public IssueAdapter(Context ctx, ArrayList<Issue> issues) {
		super();
		this.context = ctx;
		this.issues = issues;
		App = ((MavenFlipApp) ctx.getApplicationContext());
		datasource = ((MavenFlipApp) ctx.getApplicationContext())
				.getDatasourcereadonly();
	}

	@Override
	public int getCount() {
		return issues.size();
	}

	@Override
	public Object getItem(int position) {
		return issues.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when the list is replaced or reordered.
		return position;
	}
	
	public void setDisabledClick(boolean d){
		disabledClick=d;
	}
	public boolean isDisabledClick(){
		return disabledClick;
	}

	/**
	 * Every view in the row is rebound on each call, recycled rows included, so each state branch
	 * must reset whatever another issue's branch may have set before.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Issue actualIssue = issues.get(position);
		ImageView mUpdate=null;
		if (convertView == null) {
			// The news-stand and downloads screens always use the small layout; other screens use
			// the big one when the bigPreview string equals "true" in any letter case.
			if (context instanceof NewsStandActivity || context instanceof MyDownloadsActivity){
				convertView = LayoutInflater.from(context).inflate(
				R.layout.view_issue, parent, false);
			}
			else{

				if (context.getResources().getString(R.string.bigPreview).equalsIgnoreCase("true") )
					convertView = LayoutInflater.from(context).inflate(
						R.layout.view_issue_big, parent, false);
				else
					convertView = LayoutInflater.from(context).inflate(
						R.layout.view_issue, parent, false);
			}
		}

		final TextViewMaven mEdData = (TextViewMaven) convertView
				.findViewById(R.id.ed_data);
		ImageView mThumbnail = (ImageView) convertView
				.findViewById(R.id.thumbnail);
		ImageButton mFav = (ImageButton) convertView.findViewById(R.id.fav);
		ImageButton mRemove = (ImageButton) convertView
				.findViewById(R.id.removeissue);

		final TextViewMaven mTitle = (TextViewMaven) convertView
				.findViewById(R.id.title);
		final TextViewMaven mButton = (TextViewMaven) convertView
				.findViewById(R.id.button);
		final LinearLayout mLlDownload = (LinearLayout) convertView
				.findViewById(R.id.llDownload);
		final ProgressBar mProgressBar = (ProgressBar) convertView
				.findViewById(R.id.progressBar);
		ImageView mBtCancel=(ImageView) convertView.findViewById(R.id.btCancel);
		// The update button exists only with the update_issue flag on; it starts hidden and is
		// shown below only for finished downloads whose update date is newer than their download
		// date.
		if (context.getResources().getBoolean(R.bool.update_issue)) {
			mUpdate =(ImageView) convertView.findViewById(R.id.updateissue);
			mUpdate.setVisibility(View.GONE);
			mUpdate.setTag(actualIssue);
			mUpdate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final Issue issue = (Issue) v.getTag();
					// Deletes the local copy, queues the same database id for download again,
					// refreshes all issues from the repository, then starts a progress timer for
					// this row.
					App.deleteIssue(issue.getDbId());
					App.getDownloaderController().addIssueforDownload(
							issue.getDbId());
					Log.d("ATUALIZAR", ""+issue.getId());
					updateAllIssues();
					Timer autoupdate = new Timer();
					autoupdate.scheduleAtFixedRate(new UpdateTimeTask(
							issue, mProgressBar, mButton,
							mLlDownload), 500, 1000);
				}
			});
		}
			
		/*
		 * reset layout download
		 */
		// A recycled row first stops the timer of the issue it showed before.
		if (mProgressBar.getTag() instanceof Timer)
			((Timer) mProgressBar.getTag()).cancel();
		// Defaults for an issue that is not downloaded: details label, free tag and hidden
		// progress area; the status branches below override them.
		mButton.setText(context.getResources().getText(R.string.detalhesRevista));
		mButton.setBackgroundResource(R.drawable.tag_free);
		mLlDownload.setVisibility(View.INVISIBLE);
		// 10 and 20: download in progress, 30: download finished
		if(actualIssue.getDownloadStatus() == 10 ||
				actualIssue.getDownloadStatus() == 20){
			// Max is set before progress because a ProgressBar clamps progress to the current max.
			mProgressBar.setMax(actualIssue.getDownloadMax());
			mProgressBar.setProgress(actualIssue.getDownloadActual());
			mLlDownload.setVisibility(View.VISIBLE);

			// The row keeps its timer in the progress bar's tag, so the next getView of this row
			// stops it. It runs every 1000 ms after a 500 ms delay and cancels itself once the issue
			// reaches status 30.
			Timer autoupdate = new Timer();
			autoupdate.scheduleAtFixedRate(new UpdateTimeTask(
					actualIssue, mProgressBar, mButton,
					mLlDownload), 500, 1000);
			mProgressBar.setTag(autoupdate);
		}
		else if(actualIssue.getDownloadStatus() == 30){
			mButton.setText(context.getResources().getText(R.string.view));
			mButton.setBackgroundResource(R.drawable.tag_ver);
			mLlDownload.setVisibility(View.INVISIBLE);
			// For example, with update_issue on, an update date of 200 and a download date of 100
			// show the update button; equal dates keep it hidden.
			if (actualIssue.getDataUpdate()>actualIssue.getDataDownload() && mUpdate!=null&& context.getResources().getBoolean(R.bool.update_issue)) 
				mUpdate.setVisibility(View.VISIBLE);
				
		}	
		// An empty or null date text hides the edition line; a recycled row shows it again.
		if(actualIssue.getDataText() != null && actualIssue.getDataText().length() > 0){
			// For example, number 12 and date text "abc" give "Ed. 12 | abc".
			mEdData.setText("Ed. "+actualIssue.getNumero()+" | "+actualIssue.getDataText());
			mEdData.setVisibility(View.VISIBLE);
		}else{
			mEdData.setVisibility(View.GONE);
		}		
		String url = actualIssue.getCapaedicao();
		ImageView mImageView = (ImageView) convertView.findViewById(R.id.thumbnail);
		// Picasso loads the cover URL asynchronously into the thumbnail.
		Picasso.with(context).load(url).into(mImageView);
		mTitle.setText(actualIssue.getTitulo());
		if (context instanceof NewsStandActivity
				|| context instanceof MyDownloadsActivity) {
			// Transparent background on these two screens; the themed outline below may replace
			// it.
			convertView.setBackgroundColor(Color.parseColor("#00000000"));
		}
		
		convertView.setTag(actualIssue.getDbId());
		/*
		 * issue download favority
		 */
		mFav.setFocusable(true);
		mFav.setFocusableInTouchMode(true);
		// Listeners read the issue from the view tag instead of the captured position, so a
		// recycled row acts on the issue it currently shows.
		mFav.setTag(actualIssue);
		mBtCancel.setTag(actualIssue);
		mBtCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The cancel button sits inside the progress area, so hiding its parent hides the
				// progress. The download is then cancelled, the issue's local data deleted and
				// every issue refreshed from the repository.
				LinearLayout parent=(LinearLayout) v.getParent();
				parent.setVisibility(View.INVISIBLE);
				Issue issue = (Issue) v.getTag();
				App.getDownloaderController().cancelDownloadIssue(issue.getDbId());
				App.deleteIssue(issue.getDbId());
				updateAllIssues();
			}
		});
		
		// Handling the touch here and returning true consumes the events, so the button's own
		// click listener never fires. While the finger is down, disabledClick blocks issue opens;
		// a gesture taken over by the grid's scroll ends in ACTION_CANCEL, which lifts it too.
		mFav.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
				setDisabledClick(true);
				}
				else if(event.getAction() == MotionEvent.ACTION_MOVE){
				
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					Issue issue = (Issue) v.getTag();
					// Reloads the issue so the toggle flips the stored favourite value, not the
					// copy held in the list.
					issue = datasource.getIssue(issue.getDbId());
					if (issue.getFavority() == 0) {
						((ImageButton)v).setImageResource(R.drawable.botaofavoritarrevista);
						issue.setFavority(1);
						
					} else {
						((ImageButton)v).setImageResource(R.drawable.botaofavoritarrevistaapagado);
						issue.setFavority(0);
					}
					datasource.updateFavIssue(issue);
					System.out.println("DOWN UP FAV");
					// On the downloads screen all grids are redrawn so any favourites list matches
					// the new value.
					if (context instanceof MyDownloadsActivity)
						((MyDownloadsActivity) context).updateAllGrids();
					setDisabledClick(false);
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					setDisabledClick(false);
				}
				
				return true;
			}
		});
	

		// The icon follows the in-memory value; the touch handler above changes it directly on
		// ACTION_UP.
		if (actualIssue.getFavority() == 1) {
			mFav.setImageResource(R.drawable.botaofavoritarrevista);
		} else {
			mFav.setImageResource(R.drawable.botaofavoritarrevistaapagado);
		}

		/*
		 * Issue Models
		 */

		mButton.setTag(actualIssue);
		mButton.setFocusable(false);

		
        // Same case-insensitive bigPreview test as the layout choice, so big layouts use the cover
        // image as the open control.
        if (context.getResources().getString(R.string.bigPreview).equalsIgnoreCase("true") ){
			mImageView.setOnClickListener(mButtonButton);
			mImageView.setClickable(true);
        }
		else
			mButton.setOnClickListener(mButtonButton);

		
		
		/*
		 * Issue clicks
		 */
		mThumbnail.setTag(actualIssue);
		// Outside the downloads screen a thumbnail tap only opens the issue; the downloads screen
		// also adds move counting, the remove button and long-press delete.
		if (!(context instanceof MyDownloadsActivity)) {
			mThumbnail.setOnClickListener(mButtonIssue);
		} else {
			MyDownloadsActivity activity = (MyDownloadsActivity) context;

			// The remove button is shown only on the activity's download page.
			if (activity.isDownloadPage()) {
				mRemove.setVisibility(View.VISIBLE);
			} else {
				mRemove.setVisibility(View.INVISIBLE);
			}

			mThumbnail.setOnClickListener(mButtonIssue);
			mThumbnail.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// Returns false below, so the thumbnail still gets its click. For example,
					// after four moves, counted across all rows, the flag is set and the next
					// click is dropped.
					if(event.getAction() == MotionEvent.ACTION_MOVE){
					sequencesOfAction++;
					
					}
					if(sequencesOfAction==4){
						setDisabledClick( true);
					}
					Log.d("maven click",event.getAction() +"-"+event.getSource());
						return false;
				}
			});
			
			
			// Captured for the dialog callbacks, which may run after this row has been rebound to
			// another issue.
			final int idIssue = actualIssue.getDbId();

			mRemove.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
					setDisabledClick(true);
					
					}
					else if(event.getAction() == MotionEvent.ACTION_MOVE){
					
					}
					else if(event.getAction() == MotionEvent.ACTION_CANCEL){
						setDisabledClick(false);
					}
					else if(event.getAction() == MotionEvent.ACTION_UP){
						// The confirmation asks from here on, so issues open again whatever the answer.
						setDisabledClick(false);
						AlertDialog alert = new AlertDialog.Builder(context).create();
						alert.setTitle(context.getResources().getString(
								R.string.delete));
						alert.setMessage(context.getResources().getString(
								R.string.deleteConfirm));
						alert.setCancelable(false);

						// Confirming deletes the issue's data through the application, redraws all
						// grids of the activity and reloads this adapter with the repository's
						// downloads list.
						alert.setButton(DialogInterface.BUTTON_POSITIVE, context
								.getResources().getString(R.string.ok_delete),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int buttonId) {
										((MavenFlipApp) ((MyDownloadsActivity) context)
												.getApplication())
												.deleteIssue(idIssue);
										((MyDownloadsActivity) context)
												.updateAllGrids();
										updateMyDownloads();
									}
								});

						alert.setButton(DialogInterface.BUTTON_NEGATIVE, context
								.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int buttonId) {
										dialog.dismiss();
									}
								});

						alert.setIcon(android.R.drawable.ic_dialog_alert);
						alert.show();
					}
					return true;
				}
			});

			// Long press offers the same delete dialog as the remove button; returning true
			// consumes the long press.
			mThumbnail.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					AlertDialog alert = new AlertDialog.Builder(context).create();
					alert.setTitle(context.getResources().getString(
							R.string.delete));
					alert.setMessage(context.getResources().getString(
							R.string.deleteConfirm));
					alert.setCancelable(false);

					alert.setButton(DialogInterface.BUTTON_POSITIVE, context
							.getResources().getString(R.string.ok_delete),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int buttonId) {
									((MavenFlipApp) ((MyDownloadsActivity) context)
											.getApplication())
											.deleteIssue(idIssue);
									((MyDownloadsActivity) context)
											.updateAllGrids();
									updateMyDownloads();
								}
							});

					alert.setButton(DialogInterface.BUTTON_NEGATIVE, context
							.getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int buttonId) {
									dialog.dismiss();
								}
							});

					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.show();
					return true;
				}
			});

		}

		// View.setBackground needs API 16 or higher. The outline is drawn only when the theme
		// defines a line colour, as a 1 px stroke with a transparent fill.
		if (Build.VERSION.SDK_INT > 15) {
			if (App != null) {
				if (App.mavenTheme != null
						&& App.mavenTheme.hasColorLineColor()) {
					GradientDrawable gd = new GradientDrawable();
					gd.setShape(GradientDrawable.RECTANGLE);
					gd.setStroke(1, App.mavenTheme.getColorLineColor());
					gd.setColor(Color.TRANSPARENT);
					convertView.setBackground(gd);
				}
			}
		}
		
		/* Allow modified colors */
		String allowColors = context.getResources().getString(R.string.allow_modified_colors);
		
		// Exact, case-sensitive match on "true", unlike the bigPreview checks.
		if("true".equals(allowColors)){
			int edColor = R.color.view_issue_ed_data;
			mEdData.setCustomColor(edColor);
			mTitle.setCustomColor(edColor);
			
			int buttonColor = R.color.view_issue_button;
			mButton.setCustomColor(buttonColor);
		}
		
		return convertView;
	}

	/**
	 * Opens the issue and sends an analytics event with the issue title as label. While clicks are
	 * disabled it drops the click, and once the move count has reached four it also resets the
	 * flag and the counter.
	 */
	public View.OnClickListener mButtonIssue = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Issue issue = (Issue) v.getTag();
			if(!isDisabledClick()){
			((MavenFlipBaseActivity) context).openIssue(issue.getDbId());
			Tracker client = App.getTracker(MavenFlipApp.TrackerName.CLIENT_TRACKER);
			client.send(new HitBuilders.EventBuilder()
            .setCategory("Cliques "+context.getString(R.string.ga_costumer))
            .setAction("Selecionou Edicao")
            .setLabel(issue.getTitulo())
            .build());
			
			}
			else{
			if(sequencesOfAction>=4){
				setDisabledClick(false);
				sequencesOfAction=0;
			}
			}
		}
	};

	/**
	 * Flips the favourite flag like the touch handler, reloading the issue from the repository
	 * first so the stored value is toggled.
	 */
	public View.OnClickListener mButtonFav = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Issue issue = (Issue) v.getTag();
			issue = datasource.getIssue(issue.getDbId());
			if (issue.getFavority() == 0) {
				((ImageButton) v)
						.setImageResource(R.drawable.botaofavoritarrevista);
				issue.setFavority(1);
			} else {
				((ImageButton) v)
						.setImageResource(R.drawable.botaofavoritarrevistaapagado);
				issue.setFavority(0);
			}
			if (context instanceof MyDownloadsActivity)
				((MyDownloadsActivity) context).updateAllGrids();
			datasource.updateFavIssue(issue);
		}
	};

	/**
	 * Opens the issue by its database id with no disabledClick check.
	 */
	public View.OnClickListener mButtonButton = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Issue issue = (Issue) v.getTag();
			((MavenFlipBaseActivity) context).openIssue(issue.getDbId());

		}
	};

	/**
	 * Polls the database once per tick for one issue and pushes progress to the row's views on the
	 * UI thread, until the row is bound again (getView cancels it) or the issue is complete.
	 */
	class UpdateTimeTask extends TimerTask {

		/**
		 * Replaced by each successful repository read, so later ticks test the stored download
		 * status.
		 */
		private Issue actualIssue;
		private ProgressBar mProgressBar;
		private TextViewMaven mButton;
		private LinearLayout mLlDownload;

		public UpdateTimeTask(Issue issue, ProgressBar pb, TextViewMaven button,
				LinearLayout mLlDownload) {
			actualIssue = issue;
			mProgressBar = pb;
			mButton = button;
			this.mLlDownload = mLlDownload;
		}

		@Override
		public void run() {
			// The status is read from the copy fetched in the previous tick. For example, when the
			// repository reports 30, this tick stores it and draws the last progress, and the next
			// tick takes the finished branch.
			if(actualIssue.getDownloadStatus() == 10 ||
			   actualIssue.getDownloadStatus() == 20){
				try {
					// A null result or an exception keeps the previous copy, so that tick redraws
					// the same progress.
					Issue temp = datasource.getIssue(actualIssue.getDbId());
					if (temp != null) {
						actualIssue = temp;
					}
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressBar.setProgress(actualIssue.getDownloadActual());
						mProgressBar.setMax(actualIssue.getDownloadMax());
						// Progress is set again after setMax because the first call was clamped to
						// the old max.
						mProgressBar.setProgress(actualIssue.getDownloadActual());
					}
				});
			}
			else if(actualIssue.getDownloadStatus() == 30) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mButton.setText(context.getResources().getText(R.string.view));
						mButton.setBackgroundResource(R.drawable.tag_ver);
						mLlDownload.setVisibility(View.INVISIBLE);

					}
				});
				// Stops further runs of this task.
				this.cancel();
			}
		}
	}

	/**
	 * Copies download status and progress from the repository into each non-null issue in place,
	 * keeping the old values when a read returns null or throws. It notifies on the calling
	 * thread, so it must be called from the UI thread.
	 */
	public void updateIssues() {

		for (int i = 0; i < issues.size(); i++) {
			Issue temp = issues.get(i);
			if (temp != null) {
				try {
					Issue temp2 = datasource.getIssue(temp.getDbId());
					if (temp2 != null) {
						temp.setDownloadStatus(temp2.getDownloadStatus());
						temp.setDownloadActual(temp2.getDownloadActual());
						temp.setDownloadMax(temp2.getDownloadMax());
					}
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
				issues.set(i, temp);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Also copies the favourite flag, and posts the notify to the UI thread through the activity,
	 * so it can be called from a worker thread.
	 */
	public void updateAllIssues() {

		for (int i = 0; i < issues.size(); i++) {
			Issue temp = issues.get(i);
			Issue temp2 = datasource.getIssue(temp.getDbId());
			if (temp2 != null) {
				temp.setDownloadStatus(temp2.getDownloadStatus());
				temp.setDownloadActual(temp2.getDownloadActual());
				temp.setDownloadMax(temp2.getDownloadMax());
				temp.setFavority(temp2.getFavority());
				issues.set(i, temp);
			}
		}
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Swaps the list for the repository's downloads list, dropping the list given to the
	 * constructor.
	 */
	public void updateMyDownloads() {
		issues = datasource.getAllIssueDownloads();
		notifyDataSetChanged();
	}

	/**
	 * Marks the issue as downloading (status 10) and bought in memory only; it neither notifies
	 * nor writes to the repository.
	 */
	public void downloadIssues(int position) {

		Issue temp = issues.get(position);
		temp.setDownloadStatus(10);
		temp.setBuy(1);
		issues.set(position, temp);
	}

	public void setIssues(ArrayList<Issue> issues) {
		this.issues = issues;
	}

	public interface CustomListListener {

		void onButtonClick(Issue issue);

		void onIssueClick(Issue issue);

		void onFavClick(Issue issue);
	}

}
