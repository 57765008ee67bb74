package com.brivolio.at.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader { 
	
	private static HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private ExecutorService executorService = Executors
			.newFixedThreadPool(10); // 固定十个线程来执行任务  
	private final Handler handler = new Handler();  
	
	public Drawable loadDrawable(final String imageUrl,final ImageCallback imageCallback)
	{  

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

				}
			}
		  

		  });  
		return null;   
	}
	
	public interface ImageCallback
	{
		public void imageLoaded(Drawable imageDrawable);
	}
}
