/*
 * Runs a background service that downloads map and elevation files over HTTP or HTTPS, one request
 * at a time, into folders chosen by file extension. Activities call checkAndStart or
 * queueDownload, which check folder access and start the service with the URL and local name as
 * intent extras. onStartCommand turns each intent into a DownloadRequest on the queue and starts a
 * worker thread if none is running. The worker drains the queue through runDownload, which opens a
 * ranged connection and copies bytes, reconnecting and resuming after read errors, then hands the
 * file to the UI thread or unzips it. Every outcome goes through finishJob into the static results
 * list, which bound clients read through the binder.
 */
package nz.raltaza.AMapViewer;

import app.ids.ColorIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import compat.NotificationChannels;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * In-process clients reach this instance through MyLocalBinder. The static results list and
 * running flag are shared by every instance, while the queue, currentJob and the locks belong to
 * this one.
 */
public class download extends Service
{
	/**
	 * Set true by startWorker and false by onWorkerFinished, both on the main thread, so
	 * onStartCommand starts a second worker only after the first has ended.
	 */
	volatile boolean working;
	/**
	 * True from onCreate until onDestroy.
	 */
	static boolean running;
	/**
	 * Pending requests. onStartCommand appends them and the worker removes them from the head
	 * inside synchronized(queue).
	 */
	final CopyOnWriteArrayList<DownloadRequest> queue=new CopyOnWriteArrayList<>();
	/**
	 * History of finished downloads. It is static, so entries survive the service stopping and
	 * restarting within the same process.
	 */
	static final CopyOnWriteArrayList<DownloadResult> results=new CopyOnWriteArrayList<>();
	/**
	 * Supplies ids for new requests, and for results that finishJob records when there is no
	 * current job.
	 */
	static int nextRequestId=0;
    /**
     * The job the worker is processing, or null between jobs. cancel and currentSpeedMbps read it
     * from other threads.
     */
    DownloadJob currentJob;
    SharedPreferences prefs;
    ConnectivityManager connectivityManager;
    Handler handler;
    Thread workerThread;
    PowerManager.WakeLock wakeLock;
    WifiManager.WifiLock wifiLock;
    /**
     * Base id for completion notifications. Failure notifications use notificationId+1, so each
     * new failure replaces the previous one. Progress uses the separate id 197.
     */
    static int notificationId=85349;
    Notification.Builder notificationBuilder;
    /**
     * elapsedRealtime of the last progress update, used to throttle updates.
     */
    long lastNotifyTime;
    NotificationManager notificationManager;

	
	private final IBinder binder=new MyLocalBinder();	
	/**
	 * onBind returns this binder, so bound clients call getHistory, cancel and the others directly
	 * on the service.
	 */
	public class MyLocalBinder extends Binder {
		download getService() {
			return download.this;
		}
	}


	/**
	 * Matches the extension case-insensitively. For example, "N45E006.HGT" goes to the elevation
	 * folder and "x.mbtiles" to the maps folder. Any other extension returns "", which callers
	 * treat as an unrecognised type.
	 */
	static String getFolderFor(String name)
	{
		String dir="";
		String lc=name.toLowerCase();
		if(lc.endsWith(".map")
		   || lc.endsWith(".mbtiles")
		   || lc.endsWith(".gemf")
		   || lc.endsWith(".xml")
		   || lc.endsWith(".amap")
		   )
			dir=MapFileUtils.getMapsDefaultDir();
		else if(lc.endsWith(".hgt"))
			dir=MapFileUtils.getStrmDir();
		return dir;
	}
	
	/**
	 * Builds the notification tap target. SINGLE_TOP with NEW_TASK reuses an existing Landing
	 * instance on top of the stack instead of stacking a new one.
	 */
	static PendingIntent createContentIntent(Context context)
	{
        Intent notificationIntent = new Intent(context, Landing.class);
		notificationIntent.setData(Uri.parse("dc"));//distinguish cases where activity already running
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
		);
		return PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_IMMUTABLE);
	}	
	
	/**
	 * check network and storage availability and then queue the download
	 * @param downloadUrl to download
	 * @param fileName	local file name
	 * @param activity	activity to call back
	 * @param fileType  "elevation", "skyline" or a map type
	 */
	static boolean checkAndStart(Uri downloadUrl,String fileName, Activity activity,String fileType,boolean allowMobile)
	{
		//check storage is writeable
		String folder=MapFileUtils.getMapsDefaultDir();
		// "elevation" and "skyline" are both checked against the elevation folder. Every other
		// type is checked against the maps folder.
		String folderType="maps";
		if(fileType.equals("elevation") || fileType.equals("skyline")) {
			folderType = "elevation";
			folder = MapFileUtils.getStrmDir();
		}
		// If the folder is not writable, a dialog is shown and nothing is queued.
		if(MapFileUtils.canWriteFolder(folder,Saf.needsDocumentApi(folder)) == false)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Settings Problem");
			builder.setMessage("The selected "+folderType+" folder cannot be written to. Go into AMap settings and select another folder");
			builder.show();
			return false;
		}

		//Check network available
		ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection, so the request is refused here before the
		// service starts.
		NetworkInfo ni=connectivityManager.getActiveNetworkInfo();
		if(ni==null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Connection Problem");
			builder.setMessage("No internet");
			builder.show();
			return false;
		}

		return queueDownload(downloadUrl,fileName,activity,fileType,allowMobile);
	}

	/**
	 * Queue up a download.
	 * Check is a zip file, and also if it is a viewfinderpanoramas download
	 * @param fileName (local path)
	 */
	static boolean queueDownload(Uri downloadUrl,String fileName, Activity activity,String fileType,boolean allowMobile)
	{
		// For a .zip, the folder checked depends on the URL host, because each entry is routed to
		// its own folder after extraction. Returning true means only that the start intent was
		// sent, not that the download succeeded.
		String dir=getFolderFor(fileName);

		//Trap interactions of zip file and wrong folder
		if(fileName.toLowerCase().endsWith(".zip")) {
			if (isViewfinderUrl(downloadUrl.toString())) {
				// "abc.hgt" and "abc.map" are sample names, used only to look up the elevation and
				// maps folders by extension.
				if (Saf.canAccessPath(getFolderFor("abc.hgt")) == false) {
					showPermissionError("Elevation files folder", activity);
					return false;
				}
			} else {
				if (Saf.canAccessPath(getFolderFor("abc.map")) == false) {
					showPermissionError("Default Map folder", activity);
					return false;
				}
			}
		}
		else {
			if(Saf.canAccessPath(dir)==false) {
				showPermissionError(dir, activity);
				return false;
			}
		}

		// The extra names here must match those read in onStartCommand.
		Intent intent=new Intent(activity,download.class);
		intent.setData(downloadUrl);

		intent.putExtra("extra_local_path",fileName);
		// When fileType is null the extra is omitted, and onStartCommand then reads it as null.
		if(fileType!=null) intent.putExtra("extra_file_type",fileType);
		intent.putExtra("allow_mobile",allowMobile);
		activity.startService(intent);
		return true;
	}

	static boolean isViewfinderUrl(String downloadUrl)
	{
		Uri dl = Uri.parse(downloadUrl);
		String host=dl.getHost();
		if(host==null) return false;
		if(host.contains("viewfinderpanoramas")) return true;
		return false;
	}

	/**
	 * One queued download. url is the intent's data string, and id is taken from nextRequestId in
	 * onStartCommand.
	 */
	static class DownloadRequest
	{
		String url;
		String fileName;
		String fileType;
		int id;
		boolean allowMobile;
	}

	/**
	 * One history entry. files lists the names extracted from a zip. finishJob overwrites the
	 * constructor's empty Vector with its argument, which is null for non-zip downloads.
	 */
	static class DownloadResult
	{
		Vector<String> files;
		String fileName;
		boolean failed;
		String message;
		String url;
		String fileType;
		/**
		 * Measured in elapsedRealtime milliseconds, not wall-clock time.
		 */
		long finishedTime;
		int id;
		boolean allowMobile;

		DownloadResult()
		{
			files = new Vector<>();
		}
	}
	/**
	 * Live state of the download in progress. The worker writes it, and bound clients read it
	 * through getCurrentJob.
	 */
	static class DownloadJob
	{
		/**
		 * Stays true until openConnection succeeds. runDownload treats a value that is still true
		 * as a failure and reports errorMessage.
		 */
		boolean connecting;
		/**
		 * Marks errors that retrying will not fix (a non-HTTP protocol or a 404). It stops the
		 * reconnect loop.
		 */
		boolean fatal;
		String fileName;
		String errorMessage;
		boolean running;
		/**
		 * Total file size including any resumed offset. It is Long.MAX_VALUE when the server sends
		 * neither Content-Length nor Content-Range.
		 */
		long contentLength;
		long bytesDone;
		int responseCode;
		HttpURLConnection connection;
		InputStream input;
		int percent;
		boolean cancelled;
		/**
		 * Set by openConnection to the URL it opened. It is reused for reconnects and copied into
		 * the result's url.
		 */
		String resumeUrl;
		String filePath;
		String fileType;
		int id;
		long startTime;
		/**
		 * lastBytes and startTime are the previous sample point for currentSpeedMbps.
		 * openConnection also resets startTime.
		 */
		long lastBytes;
		boolean reconnecting;
		boolean unzipping;
		boolean allowMobile;

		DownloadJob()
		{
			connecting=true;
			fatal=false;
			errorMessage="";
			running=true;
		}
	}
	Map jobs=new TreeMap();

	/**
	 * Logs the refusal, then shows a dialog. The context must be able to host an AlertDialog.
	 */
	static void showPermissionError(String dirType,Context context)
	{
		webview.logInBackground("no permission "+dirType);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Permission Problem");
		builder.setMessage("You do not have permission to write in the selected "+dirType+".\nPlease go to AMap Settings and enable write for the SD card.\nThen start the download again.");
		builder.show();
	}

	/**
	 * Runs on the main thread through handler after the worker exits. A request queued after the
	 * worker saw an empty queue, while working was still true, started no worker, so this check
	 * starts one for it.
	 */
	private void onWorkerFinished()
	{
		working=false;
		//check queue
		if(queue.size()>0)
			startWorker();
	}

	static void logMessage(String s)
	{
		MapFileUtils.logDebug(s);
 	}

	/**
	 * If a UI handler exists, posts message 3129 carrying {temp path, final name} so the UI side
	 * does the rename. Otherwise, or if sending throws, it renames directly through Saf.
	 */
	static void deliverFile(String localPath,String fileName)
	{
		try {
			if(AMap.uiHandler!=null)
			{
				Message message=Message.obtain();
				message.what=3129;
				message.obj=new String[]{localPath,fileName};
				AMap.uiHandler.sendMessage(message);
				return;
			}
		} catch(Exception ignore){}
		Saf.renamePath(localPath,fileName);
	}

	/**
	 * Update the progress notification, at most once a second
	 */
	void updateProgressNotification(String text1,String text2,int progress)
	{
		// Drops updates less than 1000 ms after the last shown one. For example, a change from 0%
		// to 1% at 400 ms is not displayed.
		long now= SystemClock.elapsedRealtime();
		long delta=now-lastNotifyTime;
		if(delta<1000) return;
		lastNotifyTime=now;
		notificationBuilder.setContentTitle(text1);
		notificationBuilder.setContentText(String.format(Locale.getDefault(),"%s %d%%",text2,progress));
		notificationBuilder.setProgress(100,progress,false);
		Notification n=notificationBuilder.build();
		// Id 197 is the id used by startForeground, so this replaces the foreground notification's
		// content.
		notificationManager.notify(197,n);
	}

	/**
	 * Acts only when the id matches the running current job. Queued requests are not removed. It
	 * sets the flag before interrupting, so a read, a sleep or a reconnect that wakes sees
	 * cancelled and reports "Cancelled".
	 */
	void cancel(int id)
	{
		if(workerThread==null || currentJob==null || id!=currentJob.id) return;
		if(currentJob.running==false) return;
		currentJob.cancelled=true;
		workerThread.interrupt();
	}

	/**
	 * Worker thread. Get next queued request and process it
	 */
	void processQueue()
	{
		while(true)
		{
			DownloadRequest req;
			synchronized (queue)
			{
				// The size check and remove(0) run under one lock, so each request is taken
				// exactly once.
				if(queue.size()==0) break;
				req = queue.remove(0);
			}
			// drop an interrupt left by cancelling the previous job
			Thread.interrupted();
			runDownload(req);
		}
		// Once the queue is empty, the service leaves the foreground and stops itself. Clearing
		// working is posted to the main thread so that it does not race onStartCommand.
		stopForeground(true);
		stopSelf();
		logMessage("Ending foreground");
		workerThread=null;
		handler.post(()->onWorkerFinished());
	}

	/**
	 * From worker thread
	 */
	void runDownload(DownloadRequest req)
	{
		DownloadJob j;
		String downloadUrl=req.url;

		String fileName =req.fileName;
		InputStream input = null;
		OutputStream output = null;
		try
		{
			// 18*1000*1000 ms is 18,000,000 ms, or five hours, after which the wake lock releases
			// itself. Both locks are not reference-counted, so the single release in finally
			// undoes them.
			wakeLock.acquire(18 * 1000 * 1000);
			wifiLock.acquire();
			byte data[] = new byte[32*1024];

			currentJob=new DownloadJob();
			j=currentJob;

			// j.fileName holds the local file name. resumeUrl holds the URL.
			j.fileName=fileName;
			j.fileType=req.fileType;
			j.id=req.id;
			j.allowMobile=req.allowMobile;
			openConnection(j,downloadUrl,0);
			// The body runs once. Each break is an early failure exit, or the final exit after
			// success.
			while(true)//condition will exit
			{
				if(Thread.currentThread().isInterrupted()) {
					finishJob(fileName,"Cancelled by user", true, null);
					break;
				}
				// openConnection leaves connecting true on any failure, with errorMessage holding
				// the reason.
				if(j.connecting == true)
				{
					finishJob(fileName,j.errorMessage, true, null);
					break;
				}
				input=j.input;

				//check can fit on storage. Leave 10% margin.
				String dir="";
				String localPath=fileName;
				// A zip is saved under its own name in a folder chosen by free space. Other files
				// are saved in their extension's folder as name.dl, and deliverFile later renames
				// them.
				if(fileName.toLowerCase().endsWith(".zip"))
				{
					//Zip file: the url determines whether it is a viewfinderpanoramas download
					dir=chooseStorageFolder(downloadUrl,j.contentLength);
					if(dir == null) {
						finishJob(fileName,"Insufficient storage space", true, null);
						break;
					}
				}
				else //download to a temporary .dl file
				{
					dir=getFolderFor(fileName);
					localPath=fileName+".dl";
				}

				// "" comes from getFolderFor for an extension it does not list.
				if(dir.equals(""))
				{
					finishJob(fileName,"Unrecognised file type", true, null);
					break;
				}
				File dd = new File(dir);
				long freeBytes = dd.getFreeSpace();
				// Requires 10% headroom. For example, 1,000,000 bytes needs more than 1,100,000
				// free. With an unknown length (Long.MAX_VALUE) the product exceeds any free
				// space, so the job fails here.
				if ((j.contentLength * 1.1 > freeBytes)) {
					finishJob(fileName,"Insufficient storage space", true, null);
					break;
				}

				File localfile=new File(dir,localPath);
				j.filePath=localfile.getAbsolutePath();

				output = Saf.openOutputStream(localfile.getAbsolutePath());

				if(output==null)
				{
					finishJob(fileName,"Could not create output stream "+localfile.getAbsolutePath(), true, null);
					break;
				}
					
				// Each reconnect attempt uses one; pre-decrementing from 10 allows ten attempts.
				int failCount=10;//retries left for reopening the connection

				int percent=-1;
				while(true)//will break after copying contentLength bytes, returns on error/cancel
				{
					int bytesRead = 0;
					int readLength=0;
					if(j.cancelled)
					{
						finishJob(fileName,"Cancelled", true, null);
						return;
					}
					// At the expected length, one more byte is read to confirm the end of the
					// stream, and extra data fails the job.
					if(j.bytesDone >= j.contentLength)
					{
						if(input.read()>=0)
						{
							//more data than expected
							finishJob(fileName,"Download data longer than expected", true, null);
							return;
						}
						//normal end of stream
						j.running=false;
						MapFileUtils.closeQuietly(output);
						break;
					}
					// Caps the read at the bytes remaining. For example, with 10,000 left it reads
					// at most 10,000 rather than 32,768, so it never reads past contentLength.
					readLength=(int) Math.min(data.length,j.contentLength - j.bytesDone);
					try
					{
						bytesRead=input.read(data,0,readLength);

						if(bytesRead<0)
						{
							//Unexpected end of stream.
							finishJob(fileName,"Unexpected end of input", true, null);
							return;
						}
					} catch(Exception e)
					{
						logMessage("Exception on read "+e.getMessage());
						if(j.cancelled)
						{
							finishJob(fileName,"Cancelled", true, null);
							return;
						}

						//Wait, and then try to reopen http connection
						Thread.sleep(500);
						NetworkInfo ni=connectivityManager.getActiveNetworkInfo();
						if(ni==null) j.errorMessage="No internet";
						else if(ni.getType()== ConnectivityManager.TYPE_MOBILE && !j.allowMobile)
						{
							j.errorMessage="Wont use mobile data";
						}
						else
							j.errorMessage=e.getMessage();

						MapFileUtils.closeQuietly(input);
						input=null;
						while(true)
						{
							if(--failCount < 0)
							{
										j.connecting=true;
										if(j.errorMessage==null || j.errorMessage.length()==0)
											j.errorMessage="Unknown error";
										finishJob(j.fileName,j.errorMessage, true, null);
										return;
							}
							// Disconnecting and setting reconnecting lets clients see that the job
							// is waiting between attempts.
							if(j.connection!=null)
							{
								j.connection.disconnect();
								j.reconnecting=true;
							}
							// 10 s between attempts. A cancel interrupt during the sleep ends the
							// job at once.
							int waitTimeMsec = 10000;
							try
							{
								Thread.sleep(waitTimeMsec);
							}
							catch (InterruptedException ie)
							{
								finishJob(j.fileName,"Cancelled", true, null);
								return;
							}
							finally
							{
								// Runs on the cancel path too, so reconnecting never stays set
								// after the wait.
								if(currentJob!=null) currentJob.reconnecting=false;
							}
							//reopen http connection, resuming after the bytes already written
							long previousLength=j.contentLength;
							// Resumes with a Range request at bytesDone. A different total length
							// means the remote file changed, so the bytes already written no
							// longer match it.
							openConnection(j,j.resumeUrl,j.bytesDone);
							if(!j.connecting)
							{
								if(j.contentLength!=previousLength)
								{
									finishJob(fileName,"File size has changed, cant resume", true, null);
									return;
								}
								input = j.input;
							}
							else if(j.fatal)
							{
								finishJob(fileName,j.errorMessage, true, null);
								return;
							}
							// A failed but non-fatal open leaves input null, so the loop tries
							// again until failCount runs out.
							if(input!=null) break;//out of the retry loop
						}
						
						// Goes back to the top of the read loop, which rechecks cancelled and the
						// end condition.
						continue;
					}//end exception on read

					j.bytesDone += bytesRead;
					if (bytesRead > 0)
						output.write(data, 0, bytesRead);

					// The multiplication uses long arithmetic. For example, 5,000,000 of
					// 20,000,000 gives 25, and the notification changes only when this integer
					// changes.
					int newPercent = (int)(j.bytesDone * 100 / j.contentLength);
					j.percent=newPercent;
					if(newPercent!=percent)
					{
						percent=newPercent;
						updateProgressNotification("Downloading",fileName,newPercent);
					}
				}//end read loop

				//download success
				MapFileUtils.closeQuietly(input);
				
				// unzip calls finishJob itself. The non-zip path renames the .dl file before
				// recording success.
				if(fileName.toLowerCase().endsWith(".zip"))
				{
					unzip(localfile,j);
				}
				else
				{
					deliverFile(localfile.getAbsolutePath(),fileName);
					showNotification("AMap Download", fileName + " Complete", false, 0, createContentIntent(this));
					finishJob(fileName,"Complete", false, null);
				}
	
				break;
			}//end of while

		}
		catch(Exception e)
		{
			// Any other exception, including an interrupt during the 0.5 s sleep, ends up here as
			// "Download problem".
			logMessage("Download exception "+e.getMessage());
			finishJob(fileName,"Download problem", true, null);
		}
		finally
		{
			if (wifiLock.isHeld()) wifiLock.release();
			if (wakeLock.isHeld()) wakeLock.release();
			MapFileUtils.closeQuietly(input);
			MapFileUtils.closeQuietly(output);
			// finishJob has usually cleared this already; clearing it again covers paths that
			// skipped it.
			currentJob=null;
		}
	}

	/**
	 * Store result in the history. Delete the file if the download failed or was a zip.
	 * Close any open connection.
	 */
	void finishJob(String fileName,String message,boolean failed,Vector<String> files)
	{
		webview.logInBackground(fileName+" "+message);
		logMessage(fileName+" : "+message);

		DownloadResult r=new DownloadResult();
		r.fileName=fileName;
		r.message=message;
		r.failed=failed;
		r.files=files;
		DownloadJob j=currentJob;
		if(j==null) {
			r.fileType="Unknown";
			// A fresh id keeps a result with no job distinct from other results.
			r.id=nextRequestId++;
			r.url="";
		}
		else
		{
			r.fileType=j.fileType;
			r.id=j.id;
			r.url=j.resumeUrl;
			r.allowMobile=j.allowMobile;
		}
		r.finishedTime= SystemClock.elapsedRealtime();
		results.add(r);
		if(failed)
		{
			// Tapping the failure notification shows its title and message; Close removes it.
			Intent tap=new Intent(this,DialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("extra_title","AMap Download failed").putExtra("extra_msg",fileName+" : "+message)
					.putExtra("extra_close_notif",notificationId+1);
			// Using r.id as the request code gives each failure its own PendingIntent, and
			// FLAG_UPDATE_CURRENT refreshes the extras if an id repeats.
			showNotification("AMap Download failed",fileName+" : "+message,false,notificationId+1,
					PendingIntent.getActivity(this,r.id,tap,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
		}

		//Failed downloads and unzipped zip files are deleted
		if(failed || fileName.toLowerCase().endsWith(".zip"))
		{
			if(currentJob!=null && currentJob.filePath!=null)
				Saf.deletePath(currentJob.filePath);
		}
		// Close the connection, just in case its still open
		if(currentJob!=null && currentJob.connection!=null)
			currentJob.connection.disconnect();
		currentJob=null;
	}

	/**
	 * Results of finished downloads
	 */
	List<DownloadResult> getHistory()
	{
		return results;
	}

	/**
	 * Pending download requests
	 */
	List<DownloadRequest> getQueue() { return queue; }

	DownloadJob getCurrentJob()
	{
		return currentJob;
	}

	/**
	 * Download speed in Mbit/s since the previous call
	 */
	double currentSpeedMbps()
	{
		if(currentJob==null) return 0;
		long delta=(currentJob.bytesDone - currentJob.lastBytes);
		long now=SystemClock.elapsedRealtime();
		double msec=(now-currentJob.startTime);
		currentJob.startTime=now;
		currentJob.lastBytes=currentJob.bytesDone;
		if(msec==0) return 0;
		double seconds=msec/1000.0;
		double bytesPerSecond=delta/seconds;
		double bytesPerMegabit=1024.0*1024.0/8;
		double Mbps=bytesPerSecond/bytesPerMegabit;
		return Mbps;
	}

	/**
	 * Builds a trust store from the bundled root certificate asset plus every certificate in the
	 * device's AndroidCAStore, skipping aliases already present. A certificate that fails to add
	 * is logged and skipped. openConnection uses this only for HTTPS on API 24 and below.
	 */
	SSLSocketFactory createSslSocketFactory() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		BufferedInputStream caInput = new BufferedInputStream(getAssets().open("isrgrootx1.pem"));
		java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
		Certificate ca;
		ca = cf.generateCertificate(caInput);
		MapFileUtils.closeQuietly(caInput);
		// Create a KeyStore containing our trusted CAs
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		keyStore.load(null, null);
		keyStore.setCertificateEntry("isrgrootx1", ca);

		KeyStore ksAndroid=KeyStore.getInstance("AndroidCAStore");
		if(ksAndroid!=null)
		{
			ksAndroid.load(null,null);
			Enumeration aliases = ksAndroid.aliases();
			while (aliases.hasMoreElements())
			{
				String alias = (String) aliases.nextElement();
				Certificate cert = ksAndroid.getCertificate(alias);
				try
				{
					if(!keyStore.containsAlias(alias))
						keyStore.setCertificateEntry(alias, cert);
				}
				catch(Exception e)
				{
					MapFileUtils.logDebug("Error adding "+e);
				}
			}
		}
		// Create a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(keyStore);

		// Create an SSLContext that uses our TrustManager
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	/**
	 * Open connection to download requested url from offset
	 * offset=0 for a new connection
	 */
	void openConnection(DownloadJob j,String url,long offset)
	{
		j.resumeUrl=url;
		j.connecting=true;
		j.errorMessage="";
		j.fatal=false;
		j.unzipping=false;
		ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni=cm.getActiveNetworkInfo();
		if(ni==null)
		{
			j.errorMessage="No internet";
			logMessage("No internet");
			return;
		}
		// Reads currentJob, which is the same object runDownload passes as j.
		if(ni.getType()==ConnectivityManager.TYPE_MOBILE && !currentJob.allowMobile)
		{
			j.errorMessage="Wont use mobile data";
			logMessage("Wont use mobile data");
			return;
		}

		try 
		{
			logMessage("Connect to "+url+" offset "+offset);


			URL u=new URL(url);
			// Only http and https are accepted, and any other scheme fails the job without
			// retries.
			if(!u.getProtocol().equals("http") && !u.getProtocol().equals("https"))
			{
				logMessage("Invalid protocol");
				j.errorMessage="Invalid protocol";
				j.fatal=true;
				return;
			}

			HttpURLConnection connection = (HttpURLConnection) u.openConnection();
			j.connection=connection;
            if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.N && connection instanceof HttpsURLConnection) {
                // Custom trust store including the ISRG root on older Android versions
				((HttpsURLConnection) connection).setSSLSocketFactory(createSslSocketFactory());
            }
			connection.setRequestMethod("GET");
			//if gzip by some fluke, bytesDone wont match the on-disk length
			connection.setRequestProperty("Accept-Encoding", "identity");
			
			// Sent even at offset 0. For example, offset 1,048,576 gives "bytes=1048576-".
			connection.setRequestProperty("Range","bytes="+offset+"-");
			// A stalled read throws after 10 s, which sends runDownload into its reconnect path.
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(30000);
			connection.setUseCaches(false);
			
            
            try
            {
                // A 404 makes getInputStream throw, so it is marked fatal here first.
                if(connection.getResponseCode()==404) j.fatal=true;
            	//This will blow up if network down.
                j.input = connection.getInputStream();
                if(j.input==null) {
                    logMessage("Null input stream from http connection");
                    j.errorMessage = "Connection failed";
                    return;
                }
            }
            catch(Exception e)
            {
                logMessage("Exception opening "+e.getMessage());
                if(j.cancelled)
                {
                    j.errorMessage = "Cancelled";
                }
                else {
					MapFileUtils.logDebug(e.getMessage());
                    j.errorMessage = "Connection failed : " + e.getMessage();
                }
                return;
            }
			
			j.responseCode=connection.getResponseCode();
			logMessage("Response "+j.responseCode+" "+connection.getResponseMessage());

			// Logs up to 1000 response headers. getHeaderFieldKey returns null after the last one.
			for(int i=0; i < 1000; ++i)
			{
				String key=connection.getHeaderFieldKey(i);
				if(key==null) break;
				logMessage("Header "+key+" : "+connection.getHeaderField(i));
			}

			if(j.responseCode==404) j.fatal=true;

			// Both 200 and 206 are accepted; any other status is a failure, retried unless fatal.
			if(j.responseCode!=206 && j.responseCode!=200)
			{
				j.errorMessage="Failed : Http Status "+j.responseCode+" ("+connection.getResponseMessage()+")";
				logMessage(j.errorMessage);
				return;
			}

			long contentLength=Long.MAX_VALUE;
			
			String header = connection.getHeaderField("Content-Length");
			if(header!=null) {
				// Content-Length counts the remaining bytes, so offset is added. For example,
				// 4,000,000 remaining at offset 1,000,000 gives 5,000,000. The Content-Range
				// fallback takes the total after "/".
				contentLength=MapFileUtils.parseLongOr(header,Long.MAX_VALUE)+offset;
				}
			else
			{
				header=connection.getHeaderField("Content-Range");
				if(header!=null) {
					int p = header.indexOf("/");
					contentLength = MapFileUtils.parseLongOr(header.substring(p+1),Long.MAX_VALUE);
				}
			}
	
			j.bytesDone=offset;
			j.contentLength=contentLength;
			j.connecting=false;
			j.startTime=SystemClock.elapsedRealtime();
			j.errorMessage="";
			logMessage("Opened OK");
		} 
		catch(Exception e)
		{
			logMessage(e.getMessage());
			j.errorMessage="Connection failed : "+e.getMessage();
			return;
		}
	
	}


	void removeFromHistory(DownloadResult result)
	{
		results.remove(result);
	}

	/**
	 * An id of 0 falls back to notificationId. An ongoing notification stays until removed;
	 * otherwise it clears when tapped.
	 */
	int showNotification(String title, String body, boolean ongoing,int notifyId,PendingIntent downloadIntent)
	{
		if(notifyId==0) notifyId=notificationId;
		Notification.Builder builder= new Notification.Builder(this)
				.setSmallIcon(ColorIds.colorIdG);
		builder.setContentTitle(title)
				.setContentText(body)
		.setContentIntent(downloadIntent);
		builder.setPriority(Notification.PRIORITY_LOW);

		// Notification channels exist from API 26
		if (android.os.Build.VERSION.SDK_INT >= 26)
			builder.setChannelId("NOTIF_CHANNEL_DOWNLOADS");

		if(ongoing)
			builder.setOngoing(true);
		else
			builder.setAutoCancel(true);
		NotificationManager notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notifyId,builder.build());
		return notifyId;
	}

	/**
	 * Go foreground and start a worker thread for a cycle
	 */
	void startWorker()
	{
		PendingIntent downloadIntent=createContentIntent(this);

		if (android.os.Build.VERSION.SDK_INT >= 26) {
			notificationBuilder = NotificationChannels.builderFor(this, "NOTIF_CHANNEL_DOWNLOADS");
		}
		else
		{
			notificationBuilder=new Notification.Builder(this);
		}
		notificationBuilder.setPriority(Notification.PRIORITY_LOW);
		notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);//Icon: status bar and lockscreen
		notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
		notificationBuilder.setContentTitle("AMap downloading")
				.setContentText("")
				.setContentIntent(downloadIntent);
		Notification notification=notificationBuilder.build();

		// Shows a notification in the taskbar

		try {
			startForeground(197, notification);
		}
		catch(Exception e)
		{
			// going foreground may be refused; the download runs anyway
		}


        // working is set on the main thread, the same thread as onStartCommand's check, so a burst
        // of intents starts one worker.
        workerThread = new Thread(this::processQueue);
        workerThread.start();
		working=true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		logMessage("svc1 - Someone bound");
		return binder;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
        logMessage("download service onCreate");
        prefs = MapFileUtils.getPrefs(this);
		connectivityManager= (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		handler=new Handler();
		notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		WifiManager wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK ,"AMap::DownloadWakelock");
		wakeLock.setReferenceCounted(false);
		wifiLock = wifiManager.createWifiLock("AMap::DownloadWifiLock");
		wifiLock.setReferenceCounted(false);
		running=true;
	}
    
	@Override
	public void onDestroy() 
	{
		logMessage("download service onDestroy");
		running=false;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		MapFileUtils.logDebug("Svc1 onStartCommand");
		String localPath=intent.getStringExtra("extra_local_path");
		if(intent.getData()==null || localPath==null) return START_NOT_STICKY;

		

		//Make sure there is network
		NetworkInfo ni=connectivityManager.getActiveNetworkInfo();
		if(ni==null || ni.isConnectedOrConnecting()==false)
		{
			MapFileUtils.toastOnMain("Download not started, no network connection");
			return START_NOT_STICKY;
		}
		
		//Make a request object and queue it up
		DownloadRequest req = new DownloadRequest();
		req.url = intent.getDataString();
		req.fileName = localPath;
		req.fileType=intent.getStringExtra("extra_file_type");
		req.allowMobile=intent.getBooleanExtra("allow_mobile",false);
		// Ids rise with each intent, and cancel uses them to match the running job.
		req.id=nextRequestId++;
		queue.add(req);

        if(working==false)
        	startWorker();

        return START_NOT_STICKY;
    }
	
	@Override
	public boolean onUnbind(Intent intent) 
	{
		logMessage("svc1 - Someone unbound");
		// Returning false means onRebind is not called when a client binds again.
		return false;
	}

	void logDebug(String s)
	{
		Log.d("AMaplog",s);
	}

	/**
	 * Pick a folder with enough free space for a download of the given size
	 * @return the folder path, or null if there is not enough space
	 */
	String chooseStorageFolder(String download_url,long size)
	{
		String allowedPath=MapFileUtils.getBaseDir().getAbsolutePath();
		File d=new File(allowedPath);
		if(MapFileUtils.getSecondaryStorage(this)==null) {
			//no sd card
			if (d.getFreeSpace() > size * 2.1) return allowedPath;
			return null;
		}
		//Insist free space is 4x the amount required
		if(d.getFreeSpace()>size*4.0) return allowedPath;
		//try the SD card
		String otherPath=null;
		String defaultPath="";
		if(isViewfinderUrl(download_url))
			defaultPath=getFolderFor("abc.hgt");
		else
			defaultPath=getFolderFor("abc.map");
		//if default is in the constant dir, then checked dir must be the sdcard, and the fallback is un-expanded memory
		if(defaultPath.startsWith(MapFileUtils.getBaseDir().getAbsolutePath()+"/"))
		{
			allowedPath=MapFileUtils.getSecondaryStorage(this);
			otherPath=MapFileUtils.getBaseDir().getAbsolutePath();
		}
		else
			otherPath=MapFileUtils.getSecondaryStorage(this);
		d=new File(allowedPath);
		if(d.getFreeSpace()>size*1.1)
		{
			//the other location must also have room
			d=new File(otherPath);
			if(d.getFreeSpace()>size*1.1)
			{
				return allowedPath;
			}
			return null;
		}
		else
		{
			//main disk is too small. Second location must be big enough
			d=new File(otherPath);
			if(d.getFreeSpace()>size*2.1)
				return otherPath;
		}
		return null;
	}

	/**
	 * Runs in two passes. The first sums the sizes of entries with a recognised extension, for
	 * progress. The second extracts each into its extension's folder as name.unz and renames it
	 * with deliverFile. On an exception, only the temp file of the entry in progress is deleted,
	 * and earlier entries stay delivered.
	 */
	public void unzip(File zipFile,DownloadJob job)
	{
		ZipFile zip=null;
		InputStream is=null;
		OutputStream os=null;
		String tempPath=null;
		logDebug("Unzipping "+zipFile.getAbsolutePath()+" size "+job.contentLength);
		job.unzipping=true;
		String shortZipName=zipFile.getName();
		byte buf[]=new byte[32768];
		updateProgressNotification("AMap Download","Unzipping "+shortZipName,0);
		Vector<String> found=new Vector<>();
		try
		{
			int percent,lastPercent=-1;
			zip=new ZipFile(zipFile);
			long overallTotal=0;
			long overallDone=0;
			Enumeration entries = zip.entries();
			ZipEntry entry;
			ArrayList recognisedEntries=new ArrayList();
			while(entries.hasMoreElements())
			{
				entry = (ZipEntry)entries.nextElement();
				logDebug("zipped file "+entry.getName());
				if(!"".equals(getFolderFor(entry.getName())))
				{
					overallTotal+=entry.getSize();
					recognisedEntries.add(entry);
				}
			}

			// Also fails when every recognised entry reports size 0.
			if(overallTotal==0) { finishJob(shortZipName,"No recognised files in zip",true,found); return; }

			Iterator it=recognisedEntries.iterator();
			while(it.hasNext())
			{
				entry=(ZipEntry)it.next();
				String name=entry.getName();
				if(name.endsWith("/")) continue;
				// Strips the directory part. For example, "maps/NZ.map" becomes "NZ.map", so all
				// entries land directly in their type's folder.
				String shortName=name.substring(name.lastIndexOf("/")+1);
				String fullDestName=getFolderFor(shortName);
				if(fullDestName.equals("")) continue;
				File destFile = new File(fullDestName,shortName);
				File tempUnzip=new File(fullDestName,shortName+".unz");
                tempPath=tempUnzip.getAbsolutePath();
				os=Saf.openOutputStream(tempPath);
				if(os==null)
				{
					throw new Exception("Failed to get outputstream for "+tempUnzip.getAbsolutePath());
				}
				logDebug("Unzip "+shortName+" to "+fullDestName);
				is=zip.getInputStream(entry);
				int n=0;
				// Loops until readFully returns a negative count.
				while( (n=MapFileUtils.readFully(is,buf))>=0 )
				{
					os.write(buf,0,n);
					overallDone += n;
					// Progress covers all recognised entries together, not just the current one.
					percent = (int) (overallDone * 100 / overallTotal);
					if(percent!=lastPercent)
					{
						lastPercent=percent;
						updateProgressNotification("AMap Download","Unzipping "+shortZipName,percent);
						// While unzipping, errorMessage doubles as status text for clients reading
						// the job.
						job.errorMessage="Unzipping "+percent+"%";
					}
				}
                os.close();
                os=null;
				MapFileUtils.closeQuietly(is);
				found.add(shortName);
				deliverFile(tempUnzip.getAbsolutePath(),destFile.getName());
			} //get next file from zip


			showNotification("AMap Download",zipFile.getName()+" Complete",false,0,createContentIntent(this));
			// The name ends in .zip, so finishJob deletes the downloaded archive after recording
			// success.
			finishJob(shortZipName,"Download completed OK", false, found);
			return;
		}
		catch (Exception ze)
		{
			finishJob(shortZipName,"Unzip failed "+ze,true,found);
			Saf.deletePath(tempPath);
		}
		finally
		{
			MapFileUtils.closeQuietly(is);
			MapFileUtils.closeZip(zip);
			MapFileUtils.closeQuietly(os);
			// Cleared whether the extraction succeeded or failed.
			job.unzipping=false;
		}
	}

}
