/*
 * Loads Drawables from URLs on a ten-thread pool and caches them by URL behind soft references,
 * which the garbage collector may clear under memory pressure. loadDrawable either returns a
 * cached image at once, or returns null and later hands the result to ImageCallback. That callback
 * runs on the thread whose Looper the loader's Handler was bound to at construction. The cache is
 * static and shared by every instance, while each instance owns its own pool.
 */
package com.brivolio.at.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader { 
	
	// filled on the pool's threads, read on the main thread
	private static Map<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	private ExecutorService executorService = Executors
			.newFixedThreadPool(10); // 固定十个线程来执行任务  
	/**
	 * A Handler built with no arguments binds to the constructing thread's Looper, so the loader
	 * must be created on a thread that has one, such as the main thread.
	 */
	private final Handler handler = new Handler();  
	
	public Drawable loadDrawable(final String imageUrl,final ImageCallback imageCallback)
	{  

		// An entry whose soft reference has been cleared falls through to a fresh download, which
		// replaces the stale entry.
		if (imageCache.containsKey(imageUrl)) {  
		    SoftReference<Drawable> softReference = imageCache.get(imageUrl);  
		    Drawable drawable = softReference.get();  
		    if (drawable != null)
		    {  
		    	return drawable;  
		    }
		}  
      
	    executorService.submit(new Runnable() {
			public void run() {				
				try {  
				    	final Drawable drawable = ImageUtil.loadImageFromUrl(imageUrl);
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));

				    	handler.post(new Runnable() {  
				    		public void run() { 
				    			imageCallback.imageLoaded(drawable); 
				    		}
				    	});     	
				} catch (Exception e) {
					// no image: the caller hears null, as for a file that is no image
					handler.post(new Runnable() {
						public void run() {
							imageCallback.imageLoaded(null);
						}
					});
				}
			}
		  

		  });  
		// Null means the image is pending, and the callback will follow. A cache hit returns the
		// Drawable directly and never invokes the callback.
		return null;   
	}
	
	public interface ImageCallback
	{
		public void imageLoaded(Drawable imageDrawable);
	}
}
