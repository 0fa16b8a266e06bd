/*
 * Displays the lock-screen wallpaper and keeps it in step with the server. When no wallpaper file
 * is recorded or the changed flag is set, creation shows the welcome image and requests the
 * GetWallpaper endpoint, whose reply arrives in onValue. If the selected style's server filename
 * differs from the stored one, onValue sets pendingFileName and pendingColour and starts a
 * WallpaperDownloadTask that saves the file privately as "quote" or "photography". On success the
 * pending values are stored, the image is decoded and shown, and the activity's clock, dots and
 * swipe hint update when the wallpaper page is current.
 */
package com.evdanex.skinny.content;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketGlobals.ArticleStyle;
import com.evdanex.skinny.BucketGlobals.ContentType;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.BucketWebDataTask;
import com.evdanex.skinny.ContentModeSource;
import com.evdanex.skinny.ContentModeSource.ContentMode;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.StatusPrefs;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.ValueCallback;
import com.evdanex.skinny.WallpaperPrefs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class WallpaperFragment extends Fragment implements ContentModeSource, ValueCallback
{
	Context context;
    ViewGroup rootView;
    ImageView backgroundView;
    UserPrefs serverConfig;
    RegistrationPrefs uiPrefs;
    StatusPrefs cache;
    WallpaperPrefs prefs;
    private String logTag = "CSWallpaperFragment";
	
    /**
     * Both styles come from the latest GetWallpaper reply, though only the selected one is
     * downloaded.
     */
    String quotesFileName;
    String quotesColour;
    String photographyFileName;
    String photographyColour;
    
    /**
     * Written to prefs only by applyPendingSettings after a successful download, so a failed
     * download leaves the stored filename and colour as they were.
     */
    String pendingFileName;
    String pendingColour;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_lock_screen, container, false);
		backgroundView = (ImageView) rootView.findViewById(R.id.fragment_lock_screen_background);
		serverConfig = new UserPrefs(this.getActivity());
		cache = new StatusPrefs(this.getActivity());
		prefs = new WallpaperPrefs(this.getActivity());
		uiPrefs = new RegistrationPrefs(this.getActivity());
		context = this.getActivity();

		// An empty stored filename means nothing has been downloaded yet; the changed flag forces
		// a server check even when a file exists.
		if(prefs.getWallpaperFilename().length() == 0 || prefs.isWallpaperChanged())
		{
			// Show default welcome background image
			backgroundView.setImageResource(R.drawable.wallpaper_welcome_background);			
			
			// Call server to retrieve quote and photography images
			requestWallpaper();
		}

		return rootView;
	}

    public void loadBackground()
    {
		// Try to load the stored wallpaper image
		File imageFile = null;
		ImageView view = (ImageView)rootView.findViewById(R.id.fragment_lock_screen_background);
		
		// The stored style picks which private file to read; for any other style code imageFile
		// stays null and the welcome image is shown.
		if(ArticleStyle.QUOTE.code == prefs.getSelectedWallpaperType())
		{
			imageFile = context.getFileStreamPath("quote");
		}
		else if(ArticleStyle.PHOTOGRAPHY.code == prefs.getSelectedWallpaperType())
		{
			imageFile = context.getFileStreamPath("photography");					
		}
		
		String filename = prefs.getWallpaperFilename();

		DisplayMetrics metrics = new DisplayMetrics();		
		
		// Skip wallpaper display if the activity isn't available
		if(getActivity() != null && getActivity().getWindowManager() != null && getActivity().getWindowManager().getDefaultDisplay() != null)
		{
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			int viewHeight = metrics.heightPixels;
			int viewWidth = metrics.widthPixels;
			
			boolean imageExists = (imageFile != null ? imageFile.exists() : false);
			
			if (imageExists)
			{
				Bitmap bitmap = null;
				BucketGlobals.logVerbose(logTag, "attempt to load image");
				
				try
				{
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// The sample size assumes a 720x1280 source instead of reading the file's
					// bounds; a 360x640 screen gets 1 from the loop, then 2 from the small-screen
					// rule.
					int inSampleSize = calculateSampleSize(720, 1280, viewWidth, viewHeight);
					opt.inSampleSize = inSampleSize;
					BucketGlobals.logVerbose(logTag, "# inSampleSize: " + String.valueOf(inSampleSize));

					bitmap = BitmapFactory.decodeFile(imageFile.toString(), opt);
					view.setImageBitmap(null);
					view.setImageBitmap(bitmap);
				
					// Ensure the wallpaper cache reference has been updated
					cache.setWallpaperDisplayFilename(filename);
				}
				catch(Exception e)
				{
					BucketGlobals.writeBucketLog("** Failed to load ad image");
				}
			}
			else
			{
				// Set default welcome background image
				view.setImageResource(R.drawable.wallpaper_welcome_background);
			}

			// Runs whether or not an image was decoded; the cast requires the host to be
			// BucketLockScreen, and the drag offset is the screen width in pixels.
			BucketLockScreen activity = (BucketLockScreen)getActivity();
			activity.showViews();
			activity.setFakeDragOffset(viewWidth);
		}
    }
    
    /**
     * Requests the current wallpaper details from the wallpaper servlet.
     */
    private void requestWallpaper()
    {
		URL contentURL = null;
		
		try
		{
			// Host and port come from UserPrefs; the task runs asynchronously and hands the reply
			// to onValue through setListener.
			contentURL = new URL("https://" + serverConfig.getServerDomainAddress() + ":" + serverConfig.getServerPort() + "/BucketServer/GetWallpaper");
		}
		catch(MalformedURLException e)
		{
			BucketGlobals.logError(e);
		}
		
		BucketWebDataTask myTask = new BucketWebDataTask(this.getActivity());
		myTask.setListener(this);
		myTask.execute(contentURL);
		
		// show a progress indicator until server call is completed
		BucketLockScreen activity = (BucketLockScreen)getActivity();
		
		if(activity != null)
		{
			// onValue hides this progress when no download is needed or the reply is empty or
			// unreadable; otherwise onDownloadFinished hides it.
			activity.showProgress(ContentType.TYPE_WALLPAPER);
		}
    }
    
    @Override
	public void onResume() 
	{
    	super.onResume();
    	
    	// Reloads only when a file has been recorded; otherwise the welcome image set in
    	// onCreateView stays.
    	if(prefs.getWallpaperFilename().length() > 0)
    	{
			// A file exists, reload the wallpaper image
    		loadBackground();
    		
    		// method can cause visible ui changes
    		refreshIfSelected();
    	}
	}
    
    @Override
    public void onDestroyView() 
    {
    	super.onDestroyView();
		
    	// Remove background image
		ImageView view = (ImageView)rootView.findViewById(R.id.fragment_lock_screen_background);			
    	// Dropping the bitmap lets it be freed once the view is gone.
    	view.setImageBitmap(null);
    }
    
    private void refreshIfSelected()
    {
	   	BucketLockScreen activity = (BucketLockScreen)getActivity();
	    		    		    		    	
	   	// Activity changes apply only when the pager's current item is the wallpaper page, so a
	   	// reload made while another page is showing leaves the clock and dots alone.
	   	if(activity != null && activity.getPositionForType(ContentType.TYPE_WALLPAPER) == activity.getCurrentItem())
	   	{
	   		applyWallpaperState();
	   	}
    }
    
    private void applyWallpaperState()
    {
		BucketLockScreen activity = (BucketLockScreen)getActivity();
		
		if(activity != null)
		{
			activity.setContentSyndicationShowing(true);
			
			activity.updateClockColour(true, parseBackgroundColour(prefs.getWallpaperTimeColour()), "CSWallpaperFragment: Initial set");
			activity.setSourceType(ContentType.TYPE_WALLPAPER);
	    	activity.refreshPageDots();
	    	activity.addContentEntry(ContentType.TYPE_WALLPAPER, prefs.getSelectedWallpaperType(), String.valueOf(prefs.getSelectedWallpaperType()), 1, 0);
	    	activity.setSwipeIconVisible((uiPrefs.isExperienceLimitReached() ? false : true));
	    				    	
	    	activity.showViews();
		}
    }
      
    /**
     * Determines whether an unscaled image is shown on a small display,
     * in which case it is still sampled down.
     */
    private boolean isSmallScreen(int scale, int width, int height)
    {
    	// An unscaled decode on a display at most 540 wide or at most 960 high counts as small.
    	if(scale == 1 && (width <= 540 || height <= 960))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
	/**
	 * Halving goes on while both halved source dimensions stay above the target. For 720x1280 into
	 * 180x320, the halves are 360x640, and 640 > 320 with 360 > 180 gives 2; then 320 > 320 fails,
	 * so 2 is returned. A 1080x1920 target is not exceeded, so it stays 1 and, not being small,
	 * returns 1.
	 */
	private int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) 
	{
	    int inSampleSize = 1;
	
	    if (srcHeight > dstHeight || srcWidth > dstWidth)
	    {
	    	int halfHeight = srcHeight / 2;
	    	int halfWidth = srcWidth / 2;
	
	    	// Largest power of two that keeps both dimensions above the target size
	    	while ((halfHeight / inSampleSize) > dstHeight && (halfWidth / inSampleSize) > dstWidth)
	    	{
	    		inSampleSize *= 2;
	    	}
	    }
	    
	    return (isSmallScreen(inSampleSize, dstWidth, dstHeight) ? 2 : inSampleSize);
	}  
	
    private int parseBackgroundColour(String hexString)
    {
    	// Only the exact uppercase text FFFFFF gives white; any other value, lowercase included,
    	// gives black.
    	if(hexString.equals("FFFFFF"))
    	{
    		return Color.WHITE;
    	}
    	else
    	{
    		return Color.BLACK;
    	}
    }   
    
    private boolean isQuotesSelected()
    {
    	boolean result = false;

    	// The selected style is stored as text; "1" means quotes, and any other value is treated
    	// as photography.
    	if(prefs.readValue().equals("1"))
    	{
    		result = true;
    	}
    	
    	return result;
    }
    
	@Override
	public void onValue(String value) 
	{
		if (!BucketGlobals.isEmpty(value))
		{
			try
			{
				JSONObject result = new JSONObject(value);
				String type = result.getString("type");
				
				if(type.equals("GetWallpaper"))
				{
					BucketGlobals.logVerbose(logTag, "callback result: " + value);
					
					quotesFileName = result.getString("quotes_filename");
					quotesColour = result.getString("quotes_colour");
					photographyFileName = result.getString("photography_filename");
					photographyColour = result.getString("photography_colour");

					// Don't download the same file twice
					boolean downloadNeeded = ((isQuotesSelected() && !prefs.getWallpaperFilename().equals(quotesFileName)) || (!isQuotesSelected() && !prefs.getWallpaperFilename().equals(photographyFileName)));
					
					if(!downloadNeeded)
					{
						BucketLockScreen activity = (BucketLockScreen)getActivity();
						
						if(activity != null)
						{
							activity.hideProgress();
						}
					}
					
					if(isQuotesSelected() && !prefs.getWallpaperFilename().equals(quotesFileName))
					{
						pendingFileName = quotesFileName;
						pendingColour = quotesColour;
						startDownload(quotesFileName, "quote");
					}
					if(!isQuotesSelected() && !prefs.getWallpaperFilename().equals(photographyFileName))
					{
						pendingFileName = photographyFileName;
						pendingColour = photographyColour;
						startDownload(photographyFileName, "photography");
					}
					
					// Wallpaper has been checked by server, no need to check again. A download
					// that follows clears the flag once it succeeds.
					if(!downloadNeeded)
					{
						prefs.setWallpaperChanged(false);
					}
				}
			}
			catch(Exception e)
			{
				// A reply without the wallpaper fields: no download follows, so remove progress
				BucketLockScreen activity = (BucketLockScreen)getActivity();
				
				if(activity != null)
				{
					activity.hideProgress();
				}
			}
		}

		// There was no response. Remove progress from view
		else
		{	
			BucketLockScreen activity = (BucketLockScreen)getActivity();
			
			if(activity != null)
			{
				activity.hideProgress();
			}
		}	
	}
	
	private void startDownload(String serverFilename, String clientFilename)  
	{
		// The server filename is appended as the file query parameter; this host is fixed, unlike
		// the UserPrefs host used by requestWallpaper.
		String urlString = "https://" + "www.content-service.example:443" + "/BucketServer/PremiumAdServlet?file=" + serverFilename;
		new WallpaperDownloadTask().execute(urlString, serverFilename, clientFilename);
    }
	
	@Override
	public ContentMode getMode() 
	{
		return ContentMode.VIEW_CONTENT;
	}

	@Override
	public void onDismiss() 
	{
	
	}

	@Override
	public void onLoad() 
	{
		if(getActivity() != null)
		{
			// Locks the activity to portrait when this page loads.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	/**
	 * Sets new preference values from server call on successful download of
	 * pending files.
	 */
	private void applyPendingSettings()
	{
		if (pendingFileName != null)
		{
			prefs.setWallpaperFilename(pendingFileName);
		}
		
		if (pendingColour != null)
		{
			prefs.setWallpaperTimeColour(pendingColour);
		}
	}
	
	/**
	 * Runs on the task's worker thread. The whole response is buffered in memory before the
	 * private file is opened, so a failure while reading leaves any existing file untouched. True
	 * is returned only after the write completes, and any IOException gives false.
	 */
	public boolean downloadFile(String urlString, String serverFilename, String clientFilename) 
	{
		boolean result = false;
		InputStream responseStream = null;
		FileOutputStream fos = null;
		
		try 
		{
			BucketGlobals.logVerbose(logTag, "DownloadWallpaper: " + serverFilename);
			
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			
			// read the response into the input stream
			responseStream = connection.getInputStream();
			BufferedInputStream in = new BufferedInputStream(responseStream);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();	  // intermediate
			int current;
			byte[] data;
			
			// write all the data out into local file
			while ((current = in.read()) != -1) 
			{
				bytes.write(current);
			}
			data = bytes.toByteArray();
			
			// MODE_PRIVATE replaces any existing file of that name, which is how a new wallpaper
			// overwrites the old one.
			fos = context.openFileOutput(clientFilename, Context.MODE_PRIVATE);
			fos.write(data);
			fos.flush();
			fos.close();
			
			BucketGlobals.logVerbose(logTag, "Downloaded " + serverFilename + " and stored as " + clientFilename);
			
			result = true;
		} 
		catch (IOException e) 
		{
			BucketGlobals.logError(e);
		}
		finally
		{
			try
			{
				if(responseStream != null)
				{
					responseStream.close();
				}
				// Closing here covers the paths where an exception skipped the close above.
				if(fos != null)
				{
					fos.close();
				}
			}
			catch (IOException e)
			{
				BucketGlobals.logError(e);
			}
		}
		
		return result;
	}
	
	private class WallpaperDownloadTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute() 
		{
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			// Download wallpaper file
			String result = String.valueOf(downloadFile(params[0], params[1], params[2]));

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			onDownloadFinished(result);
		}
		
		protected void onDownloadFinished(String result) 
		{
			// If no failure messages were received, the download was a success
			if (result.equals("true")) 
			{
				// Prefs are updated before loadBackground reads the stored filename and style, so
				// the new image and colour are the ones shown.
				applyPendingSettings();
				prefs.setWallpaperChanged(false);
				loadBackground();
				refreshIfSelected();
			}
			
			// Progress is removed whether or not the download succeeded
			BucketLockScreen activity = (BucketLockScreen)getActivity();
			
			if(activity != null)
			{
				activity.hideProgress();
			}
		}
	}
}
