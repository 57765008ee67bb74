/*
 * A horizontal strip of 100dp items held in the child LinearLayout linelayout, which snaps to item
 * boundaries after scrolling and reports the item it rests on. onScrollChanged marks that a scroll
 * happened. A Timer started in every constructor polls the scroll offset every 200ms, and when two
 * non-zero polls agree it hands the item index and leftover pixels to handler. handler either
 * calls autoScroll, whose own scroll sets the mark again, or notifies changeListener once aligned.
 * The timer is cancelled on detach.
 */
package com.brivolio.at.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnotor.at.ui.R;
import com.brivolio.at.listener.OnMyScrollChangeListener;
import com.brivolio.at.utils.PxUtil;
import com.brivolio.at.utils.XLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MyScrollView extends HorizontalScrollView {
	private OnMyScrollChangeListener changeListener;
	private int offset=0;
	private int lastoffset=0;
	/**
	 * Set by each scroll change and cleared when a stop is handed to handler, so a view left at
	 * rest is reported once rather than every 200ms.
	 */
	private boolean flag=false;
	private String oldvalue;
	private String newvalue;
	/**
	 * Labels from setData; handler reports arr[num+1] when the strip is aligned.
	 */
	private String[] arr;
	private String manaulsearch="";
	/**
	 * Cycles through 0, 1, 2 across addView calls and is not reset by setData, so a new data set
	 * continues the icon rotation where the last one stopped.
	 */
	private int icon_index=0;
	private Timer timer;

	/*
	 * 滚动停止后，对齐到最近的项或通知当前选中项
	 */
	public Handler handler = new Handler() {
		// Made with the no-argument Handler constructor, so it runs on the looper of the thread
		// that built the view, moving stop reports off the timer thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// per_off is the number of pixels past the left edge of item num, compared with half
			// an item (50dp). Example: with per_width 300 (density 3) and offset 800, num is 2 and
			// per_off is 200, more than 150, so the view scrolls to 900. That scroll sets flag
			// again, and the next stop arrives with per_off 0 and is reported.
			case 1:
				Map<String,Integer> map=(Map<String,Integer>)(msg.obj);
			    int num=map.get("num");
			    int per_off=map.get("per_off");
			    int half=PxUtil.dip2px(getContext(), 50);
			    XLog.i("T","per_off=="+per_off);
			    if(per_off>half){
			    	autoScroll(num+1);
			    }else if(per_off>0&&per_off<=half){
			    	autoScroll(num);
			    }else if(per_off==0){
				    // Once the left edge sits exactly on item num, the text reported is the entry
				    // after it in arr.
				    String text=arr[num+1];
				    if(text!=null){
				    	changeListener.onChanged(MyScrollView.this, oldvalue, text, num, 0);
				    }
			    }
			}
			super.handleMessage(msg);
		}
	};
	
	public MyScrollView(Context context) {
		 super(context);
		 manaulsearch=context.getResources().getString(R.string.manual);
		 this.timer=new Timer();
		 this.onScrollStop();
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		  super(context, attrs);
		  manaulsearch=context.getResources().getString(R.string.manual);
		  this.timer=new Timer();
		  this.onScrollStop();
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		 super(context, attrs, defStyle);
		 manaulsearch=context.getResources().getString(R.string.manual);
		 this.timer=new Timer();
		 this.onScrollStop();
	}

	public void setData(String[] arr){
		this.arr=arr;
		LinearLayout linelayout=(LinearLayout)findViewById(R.id.linelayout);
		linelayout.removeAllViews();
		for(int i=0;i<arr.length;i++){
			XLog.i("T","arr[i]=="+arr[i]);
			addView(arr[i],i+1);
		}
	}
	
	public void setChangeListener(OnMyScrollChangeListener changeListener){
		this.changeListener=changeListener;
	}
	
	
	/**
	 * Adds a plain 100dp label, red when it equals the manual string and black otherwise; empty
	 * content leaves the text unset.
	 */
	public void addView(String content){
		LinearLayout linelayout=(LinearLayout)findViewById(R.id.linelayout);
		  int px=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
		  LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(px, LayoutParams.WRAP_CONTENT);
		  TextView textView=new TextView(getContext());
		  textView.setLayoutParams(params);
		  textView.setGravity(Gravity.CENTER_HORIZONTAL);
		  textView.setGravity(Gravity.CENTER_HORIZONTAL);
		  if(manaulsearch.equals(content)){
			  textView.setTextColor(getResources().getColor(R.color.red));
		  }else{
			  textView.setTextColor(getResources().getColor(R.color.black));
		  }
		  
		  
		  if(content!=null&&content.length()>0){
		    textView.setText(content);
		  }
		  linelayout.addView(textView);
	}
	
   public void addView(String content,int index){
	    	LinearLayout linelayout=(LinearLayout)findViewById(R.id.linelayout);
			LayoutInflater inflater = LayoutInflater.from(getContext());
	        RelativeLayout itemView = (RelativeLayout)inflater.inflate(R.layout.scroll_item, null);
	        ImageView img=(ImageView)itemView.findViewById(R.id.img);
	        TextView textview=(TextView)itemView.findViewById(R.id.textview);
	        int px=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
	        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(px, LayoutParams.WRAP_CONTENT);
		    itemView.setLayoutParams(params);
		    itemView.setGravity(Gravity.CENTER_HORIZONTAL);
		    if(content!=null&&content.length()>0){
		    	 // The manual entry becomes a red TextView in place of the inflated item and does
		    	 // not advance the icon rotation.
		    	 if(manaulsearch.equals(content)){
		    		    TextView textView=new TextView(getContext());
		    		    textView.setLayoutParams(new RelativeLayout.LayoutParams(px, LayoutParams.WRAP_CONTENT));
		    		    textView.setGravity(Gravity.CENTER_HORIZONTAL);
		    		    textView.setText(content);
		    		    textView.setTextColor(getResources().getColor(R.color.red));
		    		    linelayout.addView(textView);
					  }else{
				        // 三种遥控器图标轮流使用
				        if(icon_index==0){
				        	img.setImageResource(R.drawable.remote1);
				        	icon_index++;
				        }else if(icon_index==1){
				        	img.setImageResource(R.drawable.remote2);
				        	icon_index++;
				        }else if(icon_index==2){
				        	img.setImageResource(R.drawable.remote3);
				        	icon_index=0;
				        }
				        // Positions above 2 are shown minus 2: positions 1, 2, 3, 4 display 1, 2,
				        // 1, 2.
				        if(index>2){
				        	textview.setText(String.valueOf(index-2));
				        }else{
				        	textview.setText(String.valueOf(index));
				        }
						linelayout.addView(itemView);
					  }
		    }else{
		    	linelayout.addView(itemView);
		    }
	 }
   


    
    @Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		
		super.onScrollChanged(l, t, oldl, oldt);
		flag=true;
	}
	
	/*
	 * 每200ms检查一次滚动偏移，偏移不再变化时视为滚动停止
	 */
	public int onScrollStop(){
		 timer.schedule(new TimerTask(){

				@Override
				public void run() {
					Message message = handler.obtainMessage();
					offset=computeHorizontalScrollOffset();
					// A zero offset on either poll skips the check, so a strip resting at the very
					// start is never snapped or reported.
					if(offset!=0&&lastoffset!=0){
						if(offset==lastoffset){
							View firstVieww = getChildAt(0);
							int width=firstVieww.getWidth();
							LinearLayout mlinelayout=(LinearLayout)getChildAt(0);
							int count=mlinelayout.getChildCount();
							if(count>0){
								// Assumes equal item widths: content width 1000 across 4 children
								// gives 250 per item, and offset 600 then gives num 2 and per_off
								// 100.
								int per_width=width/count;
								int num=offset/per_width;
								int per_off=offset%per_width;
								
								if(flag){
								Map<String,Integer> map=new HashMap<String,Integer>();
								map.put("num", num);
								map.put("per_off", per_off);
								message.obj=map;
								message.what=1;
								flag=false;
								handler.sendMessage(message);
								}
							}
							
						}
						
					}
					// Updated on every tick, so a stop is recognized one poll after the offset
					// stops changing.
					lastoffset=offset;
				}
				
			}, 0, 200);
		return 0;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The polling would otherwise hold this view and its screen for good.
		timer.cancel();
	}

	/**
	 * Scrolls so that item num's left edge meets the view's left edge; the resulting scroll
	 * changes set flag, so the next stop is checked again.
	 */
	public void autoScroll(int num){
		View firstVieww = getChildAt(0);
		int width=firstVieww.getWidth();
		LinearLayout mlinelayout=(LinearLayout)getChildAt(0);
		int count=mlinelayout.getChildCount();
		if(count>0){
			int per_width=width/count;
			smoothScrollTo(num*per_width, 0);
		}
	}
}
